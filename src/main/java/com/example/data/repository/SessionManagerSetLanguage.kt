package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLanguagePrefs(prefs: MutablePreferences, lang: String) {
    prefs[SessionManager.KEY_LANGUAGE] = lang
}
