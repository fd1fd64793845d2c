/*
 * Loads the profile, then remote favorites, then starts realtime updates and polling, strictly in
 * that order.
 */
package com.example.ui.viewmodel

internal suspend fun MainViewModel.bootstrapProfileLoader() {
    // Any failure stops the remaining steps silently.
    try {
        repository.fetchProfile()
        repository.fetchRemoteFavorites()
        startRealtimeAndPolling()
    } catch (e: Exception) {
    }
}
