package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTokenPrefs(prefs: MutablePreferences, token: String) {
    prefs[SessionManager.KEY_TOKEN] = token
    prefs[SessionManager.KEY_LOGGED_IN] = true
}
