package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppLockEnabledPrefs(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SessionManager.KEY_APP_LOCK] = enabled
}
