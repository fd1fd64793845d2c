package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveCredentialsPrefs(prefs: MutablePreferences, username: String, pass: String) {
    prefs[SessionManager.KEY_SAVED_USERNAME] = username
    prefs[SessionManager.KEY_SAVED_PASSWORD] = pass
}
