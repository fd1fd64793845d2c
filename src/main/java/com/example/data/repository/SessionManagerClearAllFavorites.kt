package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAllFavoritesPrefs(prefs: MutablePreferences) {
    prefs[SessionManager.KEY_FAVORITE_GAME_IDS] = emptySet()
}
