/*
 * Searches casino games by the hot pick's title and lets HomeCatalogUtils choose the match, or
 * null.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoGame
import com.example.util.HomeCatalogUtils

internal suspend fun MainViewModel.hotPickSearch(pick: HomeCatalogUtils.HotPick): CasinoGame? {
    val results: List<CasinoGame> = try {
        repository.searchCasinoGames(pick.title)
    } catch (e: Exception) {
        emptyList()
    }
    return HomeCatalogUtils.findHotPick(results, pick)
}
