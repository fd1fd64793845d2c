package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSessionPrefs(
    prefs: MutablePreferences,
    sessionManager: SessionManager,
    token: String,
    cookie: String?,
    username: String?,
    password: String?,
    userJson: String?,
    walletJson: String?
) {
    prefs[SessionManager.KEY_LOGGED_IN] = true
    prefs[SessionManager.KEY_TOKEN] = token
    if (!cookie.isNullOrBlank()) {
        // Persists the current in-memory cookie state rather than the raw argument
        val existing = sessionManager._sessionCookieState.value
        prefs[SessionManager.KEY_COOKIE] = existing ?: ""
    }
    if (!username.isNullOrBlank()) {
        prefs[SessionManager.KEY_SAVED_USERNAME] = username
    }
    if (!password.isNullOrBlank()) {
        prefs[SessionManager.KEY_SAVED_PASSWORD] = password
    }
    if (userJson != null) {
        prefs[SessionManager.KEY_USER] = userJson
    }
    if (walletJson != null) {
        prefs[SessionManager.KEY_WALLET] = walletJson
    }
}
