/*
 * Resolves the sportsbook launch URL into Compose state owned by the caller. It clears the old
 * error and crash count and shows the scrim. It then gets the URL from the view model for the
 * active provider, or builds a fallback from the current player's id. Finally it stores the URL
 * and clears the loaded URL so the WebView loads it again.
 */
package com.example.ui.screens.sports

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.model.Player
import com.example.data.model.SportsbookProvider
import com.example.ui.viewmodel.MainViewModel
import com.example.util.SportsbookUtils

suspend fun runSportsbookLaunch(
    activeProvider: SportsbookProvider?,
    viewModel: MainViewModel,
    rendererCrashCount: MutableIntState,
    isResolvingLaunch: MutableState<Boolean>,
    loadError: MutableState<String?>,
    isInitialScrimVisible: MutableState<Boolean>,
    currentUser: State<Player?>,
    launchUrl: MutableState<String?>,
    loadedUrlInWebView: MutableState<String?>
) {
    isResolvingLaunch.value = true
    loadError.value = null

    // A fresh launch restores the two-crash retry allowance that SportsbookWebViewClient checks.
    rendererCrashCount.intValue = 0
    isInitialScrimVisible.value = true

    try {
        val finalLaunchUrl = try {
            if (activeProvider != null) {
                viewModel.launchSportsbookProvider(activeProvider)
            } else {
                // Fallback to the Altenar launch URL when no provider is active
                val playerId = currentUser.value?.id
                SportsbookUtils.buildAltenarLaunchUrl(playerId)
            }
        } catch (e: Exception) {
            loadError.value = e.localizedMessage ?: "Unable to connect to sportsbook"
            isInitialScrimVisible.value = false
            // On failure launchUrl keeps its previous value, and the finally block still clears
            // the resolving flag.
            return
        }

        launchUrl.value = finalLaunchUrl
        loadedUrlInWebView.value = null

    } finally {
        isResolvingLaunch.value = false
    }
}
