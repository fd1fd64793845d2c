/*
 * Stores the given casino home data through the view model's catalog cache.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoHomeData

internal suspend fun MainViewModel.casinoHomeFeedSaver(homeData: CasinoHomeData) {
    catalogCache.saveCasinoHome(homeData)
}
