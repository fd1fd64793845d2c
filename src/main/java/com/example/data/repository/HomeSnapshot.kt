/*
 * Holds the home screen lists, each defaulting to empty, so HomeSnapshot() is a valid empty state.
 */
package com.example.data.repository

import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame

/** Home screen data: vendors and game lists by category. */
data class HomeSnapshot(
    val providers: List<ActiveVendor> = emptyList(),
    val hot: List<CasinoGame> = emptyList(),
    val slots: List<CasinoGame> = emptyList(),
    val crash: List<CasinoGame> = emptyList(),
    val live: List<CasinoGame> = emptyList(),
    val fishing: List<CasinoGame> = emptyList(),
    val cards: List<CasinoGame> = emptyList()
) {
    /**
     * Ignores providers, so a snapshot with vendors but no games in any category returns false.
     */
    fun hasGames(): Boolean =
        hot.isNotEmpty() || slots.isNotEmpty() || crash.isNotEmpty() ||
            live.isNotEmpty() || fishing.isNotEmpty() || cards.isNotEmpty()
}
