/*
 * Chooses what the casino games area shows, based on the loading flag and the lists it is given: a
 * centered spinner while loading with no games at all, an empty-state message when the filtered
 * list is empty, or an adaptive grid of game cards otherwise. Filter and favorites state arrives
 * as Compose state holders, so button handlers write both into the caller's state and into the
 * view model. The grid reads favorite ids and login state per item, so those values can change
 * without rebuilding the grid content lambda. Game launch and the login-required dialog go back to
 * the caller through onLaunchGame and loginRequiredDialogDelegate.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateRoseCancel
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel

// Draws the casino games area inside the pull-to-refresh box:
// a loading spinner, an empty-state message, or the games grid with its progress bar.
@Composable
private fun BoxScope.casinoScreenPullContent(
    showLoading: Boolean,
    displayedGames: List<CasinoGame>,
    casinoGamesDelegate: State<List<CasinoGame>>,
    isBn: Boolean,
    viewModel: MainViewModel,
    searchTextDelegate: MutableState<String>,
    showFavoritesDelegate: MutableState<Boolean>,
    selectedVendorDelegate: State<String>,
    gridState: LazyGridState,
    favoriteGameIdsDelegate: State<Set<String>>,
    isLoggedInDelegate: State<Boolean>,
    onLaunchGame: (CasinoGame) -> Unit,
    loginRequiredDialogDelegate: MutableState<Boolean>,
) {
    // Branch order matters here. The spinner case tests the full game list, not displayedGames, so
    // a refresh over cached games skips the spinner and reaches the grid with a thin bar on top. A
    // load whose filters hide every game lands in the empty state instead. For example,
    // showLoading true with 20 cached games but none matching the search shows the empty state.
    when {
        showLoading && casinoGamesOf(casinoGamesDelegate).isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = WinBatePrimary)
            }
        }

        displayedGames.isEmpty() -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Every icon, color and message in this branch switches on the favorites flag,
                // giving one look for an empty favorites view and another for a search or provider
                // that matched nothing.
                Icon(
                    imageVector = if (showFavoritesOf(showFavoritesDelegate)) Icons.Outlined.FavoriteBorder else Icons.Filled.Casino,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = if (showFavoritesOf(showFavoritesDelegate)) {
                        WinBateRoseCancel.copy(alpha = 0.85f)
                    } else {
                        WinBateTextMuted
                    },
                )
                Spacer(Modifier.height(12.dp))
                // isBn picks between the two literal strings for each message; no other text
                // lookup is done here.
                Text(
                    text = if (showFavoritesOf(showFavoritesDelegate)) {
                        if (isBn) "কোনো প্রিয় গেম নেই" else "No favorite games yet"
                    } else {
                        if (isBn) "কোনো গেম পাওয়া যায়নি" else "No games found"
                    },
                    color = WinBateText,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (showFavoritesOf(showFavoritesDelegate)) {
                        if (isBn) "যেকোনো গেমের কোণে হার্ট আইকনে চাপ দিন, গেমটি এখানে জমা থাকবে।" else "Tap the heart on any game card to save it here."
                    } else {
                        if (isBn) "সার্চ বা প্রোভাইডার ফিল্টার পরিবর্তন করে আবার দেখুন।" else "Try clearing search or choosing another provider or category."
                    },
                    color = WinBateTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                if (showFavoritesOf(showFavoritesDelegate)) {
                    Spacer(Modifier.height(16.dp))
                    // This handler is remembered so the Button gets the same onClick across
                    // recompositions. It writes the flag through the holder, so leaving the
                    // favorites view reaches the caller's state, and then asks the view model for
                    // every vendor in the HOT category.
                    val browseHotGames = remember(viewModel) {
                        {
                            showFavoritesDelegate.value = false
                            viewModel.setCasinoVendor("ALL")
                            viewModel.setCasinoCategory("HOT")
                        }
                    }
                    Button(
                        onClick = browseHotGames,
                        colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("casino_favorites_empty_browse_hot"),
                    ) {
                        Text(
                            if (isBn) "হট গেম দেখুন" else "Browse hot games",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Offer to clear filters only when a vendor or search narrows the list.
                if (!showFavoritesOf(showFavoritesDelegate) &&
                    (selectedVendorOf(selectedVendorDelegate) != "ALL" || searchTextOf(searchTextDelegate).isNotEmpty())
                ) {
                    Spacer(Modifier.height(16.dp))
                    // This clears both the local holder that backs the search field and the view
                    // model's search, so the visible text and the applied filter stay in step.
                    // Resetting only one would leave text on screen that no longer filters, or the
                    // reverse. The vendor goes back to ALL, matching the condition above.
                    val clearSearchAndVendor = remember(searchTextDelegate, viewModel) {
                        {
                            searchTextDelegate.value = ""
                            viewModel.setCasinoSearch("")
                            viewModel.setCasinoVendor("ALL")
                        }
                    }
                    Button(
                        onClick = clearSearchAndVendor,
                        colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary),
                    ) {
                        Text(if (isBn) "ফিল্টার সাফ করুন" else "Clear filters")
                    }
                }
            }
        }

        else -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                val onLaunch = onLaunchGame
                // The lambda is rebuilt only when the list, the state holders, the launch callback
                // or the view model change. Favorites and login are read from .value inside each
                // item, so toggling a heart recomposes that card rather than recreating the whole
                // grid content.
                val gridContent: LazyGridScope.() -> Unit = remember(
                    displayedGames,
                    favoriteGameIdsDelegate,
                    isLoggedInDelegate,
                    onLaunch,
                    viewModel,
                ) {
                    {
                        val gamesForGrid = displayedGames
                        // Keys join vendor and id, so the same id under two vendors still gives
                        // distinct keys; for example, vendor X with id 12 becomes X_12. Each pair
                        // must appear once in the list. Stable keys let the grid keep scroll
                        // position and item state when the list is filtered or reordered.
                        items(gamesForGrid, key = { "${it.vendor}_${it.id}" }) { g ->
                            val favoriteIdsSnapshot = favoriteGameIdsDelegate.value
                            // Favorite membership is tested on id alone, and toggling also sends
                            // only the id to the view model, so vendor plays no part in favorites.
                            CasinoGameSlotCard(
                                game = g,
                                isFavorite = g.id in favoriteIdsSnapshot,
                                loggedIn = isLoggedInDelegate.value,
                                onLaunch = { game -> onLaunch(game) },
                                onToggleFavorite = { game -> viewModel.toggleFavoriteGame(game.id) },
                                onLoginRequired = { loginRequiredDialogDelegate.value = true },
                            )
                        }
                    }
                }
                // Adaptive fits as many columns as allow at least 84 dp each. On a 360 dp wide
                // screen, 340 dp remain after the 10 dp side padding, and (340 + 7) / (84 + 7)
                // rounds down to 3 columns. gridState comes from the caller, so scroll position
                // outlives this branch.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(84.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("casino_games_grid"),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    content = gridContent,
                )
                // The bar is drawn after the grid inside the same Box, so the 2 dp bar overlays
                // the grid's top edge. The transparent track leaves only the moving indicator
                // visible over the cards.
                if (showLoading) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .align(Alignment.TopCenter),
                        color = WinBatePrimary,
                        trackColor = Color.Transparent,
                    )
                }
            }
        }
    }
}
