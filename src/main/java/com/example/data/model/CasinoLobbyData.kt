/*
 * Lobby payload whose games may arrive under either data or games; resolvedGames chooses between
 * them.
 */
package com.example.data.model

data class CasinoLobbyData(
    val count: Int? = null,
    val vendorsCount: Int? = null,
    val vendors: List<Vendor>? = null,
    val source: String? = null,
    val data: List<CasinoGame>? = null,
    val games: List<CasinoGame>? = null
) {
    /**
     * Non-empty data wins over non-empty games, and when neither has items the result is empty;
     * only games with a cover image are kept.
     */
    val resolvedGames: List<CasinoGame>
        get() = (if (!data.isNullOrEmpty()) data else if (!games.isNullOrEmpty()) games else data ?: games ?: emptyList())
            .filter { it.hasCoverImage }
}
