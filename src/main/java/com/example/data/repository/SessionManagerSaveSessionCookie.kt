package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSessionCookiePrefs(prefs: MutablePreferences, cleanCookie: String) {
    prefs[SessionManager.KEY_COOKIE] = cleanCookie
}
