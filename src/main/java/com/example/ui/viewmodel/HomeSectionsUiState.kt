/*
 * Groups home-screen game lists by category in one immutable state, each defaulting to empty so a
 * fresh instance means nothing loaded yet.
 */
package com.example.ui.viewmodel

import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame

// Per-section home data plus the base ordered provider list.
data class HomeSectionsUiState(
    val orderedProviders: List<ActiveVendor> = emptyList(),
    val hotGames: List<CasinoGame> = emptyList(),
    val slotsGames: List<CasinoGame> = emptyList(),
    val crashGames: List<CasinoGame> = emptyList(),
    val liveCasinoGames: List<CasinoGame> = emptyList(),
    val fishingGames: List<CasinoGame> = emptyList(),
    val cardsTableGames: List<CasinoGame> = emptyList()
) {
    /**
     * True if any category list holds a game; orderedProviders is ignored, so providers alone
     * still count as no games.
     */
    fun hasAnyGames(): Boolean =
        hotGames.isNotEmpty() || slotsGames.isNotEmpty() ||
            crashGames.isNotEmpty() || liveCasinoGames.isNotEmpty() ||
            fishingGames.isNotEmpty() || cardsTableGames.isNotEmpty()
}
