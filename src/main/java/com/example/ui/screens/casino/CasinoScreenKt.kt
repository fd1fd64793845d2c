/*
 * Click handlers and small composables for a casino screen. The handlers write caller-owned
 * MutableState and forward the same choice to MainViewModel, so the screen's local flags and the
 * view model's filters stay in step. The button contents pick a Bengali or English label from
 * isBn. The grid extension draws a GameCard per game and reads the State values while each cell
 * composes, so changes to favorites or login recompose the cells.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CasinoGame
import com.example.ui.theme.winBatePrimaryText
import com.example.ui.viewmodel.MainViewModel

// Leaves the favorites view and switches the category to hot games.
private fun onBrowseHotGamesClick(viewModel: MainViewModel, showFavorites: MutableState<Boolean>) {
    // Clearing the favorites flag first lets the hot category show instead of the favorites list.
    showFavorites.value = false
    viewModel.setCasinoCategory("hot")
}

@Composable
private fun HotGamesButtonContent(isBn: Boolean) {
    Icon(
        imageVector = Icons.Filled.LocalFireDepartment,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = winBatePrimaryText
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = if (isBn) "হট গেম দেখুন" else "Browse Hot Games",
        color = winBatePrimaryText,
        fontWeight = FontWeight.Bold
    )
}

// Clears the search text and shows games from all vendors again.
private fun onResetFiltersClick(viewModel: MainViewModel, searchText: MutableState<String>) {
    // The local text and the view model's search are both cleared, so the search field never shows
    // text that no longer filters anything.
    searchText.value = ""
    viewModel.setCasinoSearch("")
    // "ALL" removes the vendor filter.
    viewModel.setCasinoVendor("ALL")
}

@Composable
private fun ResetFiltersButtonContent(isBn: Boolean) {
    Text(
        text = if (isBn) "ফিল্টার রিসেট করুন" else "Reset Filters",
        color = winBatePrimaryText,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Game grid. Each item gets a stable `key` (the game id) so Compose can reuse
 * item slots across recompositions, and a constant `contentType` so compatible
 * cells can be recycled.
 */
private fun LazyGridScope.gameGridContent(
    displayedGames: List<CasinoGame>,
    isLoggedIn: State<Boolean>,
    onLaunchGame: (CasinoGame) -> Unit,
    viewModel: MainViewModel,
    favoriteGameIds: State<Set<String>>,
    loginRequiredDialog: MutableState<Boolean>
) {
    items(
        count = displayedGames.size,
        key = { index -> displayedGames[index].id },
        contentType = { "casino_game_card" }
    ) { index ->
        val game = displayedGames[index]
        GameCard(
            game = game,
            isLoggedIn = isLoggedIn.value,
            onLoginWarning = { loginRequiredDialog.value = true },
            onDemoClick = { onLaunchGame(it) },
            onLaunchClick = { onLaunchGame(it) },
            isFavorite = favoriteGameIds.value.contains(game.id),
            onToggleFavorite = { viewModel.toggleCasinoFavorite(it.id) }
        )
    }
}

private fun providerSearchValue(providerSearch: MutableState<String>): String = providerSearch.value

private fun setProviderSearch(providerSearch: MutableState<String>, s: String) {
    providerSearch.value = s
}

// Closes the provider bottom sheet.
private fun dismissProviderSheet(showProviderSheet: MutableState<Boolean>) {
    showProviderSheet.value = false
}
