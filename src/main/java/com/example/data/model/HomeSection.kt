/*
 * Home section data: an optional total plus its game list.
 */
package com.example.data.model

data class HomeSection(
    val total: Int? = 0,
    val games: List<CasinoGame> = emptyList()
) {
    /**
     * Recomputed on every read; games without a cover image are dropped.
     */
    val visibleGames: List<CasinoGame>
        get() = games.filter { it.hasCoverImage }
}
