/*
 * Renders the body of a casino provider's games screen inside a pull-to-refresh Box, choosing one
 * of three states from the loading flag, the filtered game list and the search and category
 * filters. A full-screen spinner shows only on a first load, when nothing is listed yet. An empty
 * list gives a message and a button that calls retryFetchGames with the shared view model, vendor
 * and filter states. Otherwise a three-column grid is shown, its items built by
 * providerGamesGridContent, with a thin progress bar laid over it while a reload runs.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveVendor
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel

// Pull-to-refresh content of the casino provider screen: picks between a loading state,
// an empty state and the games grid.
@Composable
private fun BoxScope.providerGamesPullContent(
    filteredGames: List<EGameInfo>,
    isLoading: State<Boolean>,
    isBn: Boolean,
    vendor: ActiveVendor,
    searchQuery: MutableState<String>,
    selectedCategory: MutableState<String>,
    viewModel: MainViewModel,
    gridState: LazyGridState,
    favoriteIds: State<List<String>>,
    isLoggedIn: State<Boolean>,
    onLaunchGame: (EGameInfo) -> Unit,
    showLoginDialog: MutableState<Boolean>
) {
    // Both conditions are needed: if games are already listed during a reload, control falls to
    // the grid branch instead. For example, isLoading true with 12 games keeps the grid visible
    // under a 2dp bar, while isLoading true with 0 games shows this spinner.
    if (isLoading.value && filteredGames.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = WinBatePrimary, strokeWidth = 3.dp)
                Spacer(modifier = Modifier.height(12.dp))
                // Every user-facing string here picks Bengali or English from isBn, and the vendor
                // name is interpolated into both.
                Text(
                    text = if (isBn) "${vendor.name} গেমস লোড হচ্ছে..." else "Loading ${vendor.name} games...",
                    style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted)
                )
            }
        }
    } else if (filteredGames.isEmpty()) {
        // Empty state
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 64dp filled circle acts as a badge behind the 32dp icon.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color(0x1AF59E0B)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so screen readers skip
                // it and rely on the text below.
                Icon(
                    imageVector = Icons.Default.Casino,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = WinBatePrimary
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = if (isBn) "কোনো গেম পাওয়া যায়নি" else "No games found",
                style = MaterialTheme.typography.titleMedium.copy(color = Color.White, fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The hint depends on whether any filter is active. Only an empty query together with
            // category "ALL" counts as unfiltered, which means the provider itself returned
            // nothing. A query of "" with category "SLOTS" still gets the clear-filters hint.
            Text(
                text = if (searchQuery.value.isEmpty() && selectedCategory.value == "ALL") {
                    if (isBn) "${vendor.name} থেকে এখন কোনো গেম পাওয়া যায়নি।" else "No games returned for ${vendor.name} yet."
                } else {
                    if (isBn) "সার্চ বা ক্যাটাগরি পরিবর্তন করে আবার চেষ্টা করুন।" else "Try clearing search or selecting All."
                },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The button receives the mutable filter states as well as the vendor, so
            // retryFetchGames can act on both the current search and the category.
            Button(
                onClick = { retryFetchGames(viewModel, vendor, searchQuery, selectedCategory) },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary)
            ) {
                // This condition is the exact negation of the hint's condition above. "Show All"
                // therefore always pairs with the clear-filters hint, and "Retry" with the
                // provider-returned-nothing message.
                Text(
                    text = if (searchQuery.value.isNotEmpty() || selectedCategory.value != "ALL") {
                        if (isBn) "সব গেম দেখুন" else "Show All"
                    } else {
                        if (isBn) "পুনরায় চেষ্টা করুন" else "Retry"
                    }
                )
            }
        }
    } else {
        // Games grid
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The caller owns gridState, so the scroll position survives when this branch leaves
            // composition for the loading or empty state and later returns.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("provider_fullscreen_games_grid"),
                state = gridState,
                contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The grid's LazyGridScope is passed explicitly as `this` so that the helper can
                // add its items into this grid.
                providerGamesGridContent(filteredGames, isLoggedIn, onLaunchGame, viewModel, favoriteIds, showLoginDialog, this)
            }
            // This overlay replaces the full-screen spinner when games are already on screen. It
            // is aligned to the top of the enclosing Box, and its transparent track means only the
            // moving indicator is drawn over the grid.
            if (isLoading.value) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .align(Alignment.TopCenter),
                    color = WinBatePrimary,
                    trackColor = Color.Transparent
                )
            }
        }
    }
}
