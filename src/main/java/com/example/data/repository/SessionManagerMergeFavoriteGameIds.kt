package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun mergeFavoriteGameIdsPrefs(prefs: MutablePreferences, merged: Set<String>) {
    prefs[SessionManager.KEY_FAVORITE_GAME_IDS] = merged
}
