/*
 * After a short pause, loads the lobby catalog, casino vendors and sportsbook providers one after
 * another.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.delay

private const val FEED_LOAD_STAGGER_MS = 120L

internal suspend fun MainViewModel.bootstrapLobbyLoader() {
    delay(FEED_LOAD_STAGGER_MS)
    loadFullLobbyCatalog()
    loadCasinoVendors()
    loadSportsbookProviders()
}
