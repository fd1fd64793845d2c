package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHideBalancePrefs(prefs: MutablePreferences, hide: Boolean) {
    prefs[SessionManager.KEY_HIDE_BALANCE] = hide
}
