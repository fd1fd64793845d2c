/*
 * Requests a change to one game's favorite flag for a user, optionally with the full favorite id
 * list.
 */
package com.example.data.model

data class FavoriteSyncRequest(
    val userId: String,
    val gameId: String,
    val isFavorite: Boolean,
    val favoriteGameIds: List<String> = emptyList(),
)
