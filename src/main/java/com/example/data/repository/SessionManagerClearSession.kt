package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSessionPrefs(prefs: MutablePreferences) {
    prefs.remove(SessionManager.KEY_LOGGED_IN)
    prefs.remove(SessionManager.KEY_TOKEN)
    prefs.remove(SessionManager.KEY_COOKIE)
    prefs.remove(SessionManager.KEY_USER)
    prefs.remove(SessionManager.KEY_WALLET)
    prefs.remove(SessionManager.KEY_SAVED_USERNAME)
    prefs.remove(SessionManager.KEY_SAVED_PASSWORD)
}
