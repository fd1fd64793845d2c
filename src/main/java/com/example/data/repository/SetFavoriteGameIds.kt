/*
 * Overwrites the stored favorite game id set with the given one.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setFavoriteGameIds(gameIds: Set<String>) {
    this[SessionManager.KEY_FAVORITE_GAME_IDS] = gameIds
}
