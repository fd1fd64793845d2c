/*
 * Holds private pieces of the provider games screen: a reset handler and label that share the
 * search-query and category states, a lazy-grid extension that renders game cards, and the parts
 * of a login-required dialog. The handler and the label test those two states the same way, so the
 * label's wording matches what a click will do. When a logged-out user taps favorite, the only
 * effect is to raise the login dialog flag, and the confirm and dismiss buttons lower it again.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.ui.theme.winBatePrimary
import com.example.ui.theme.winBatePrimaryLight
import com.example.ui.theme.winBatePrimaryText
import com.example.ui.theme.winBateText
import com.example.ui.theme.winBateTextMuted
import com.example.ui.viewmodel.MainViewModel

// With no filter active the vendor is reloaded; otherwise the search and category filters are cleared.
private fun handleResetOrSelectHome(
    vendor: ActiveVendor,
    viewModel: MainViewModel,
    searchQueryState: androidx.compose.runtime.MutableState<String>,
    selectedCategoryState: androidx.compose.runtime.MutableState<String>
) {
    // "ALL" marks the unfiltered category, so any other category or a non-empty query counts as an
    // active filter.
    val queryIsEmpty = getSearchQuery(searchQueryState).isEmpty()
    val categoryIsAll = getSelectedCategory(selectedCategoryState) == "ALL"
    // Example: query "" with category "SLOTS" clears the filters and skips the reload, and only
    // query "" with "ALL" reaches selectHomeProvider.
    if (!queryIsEmpty || !categoryIsAll) {
        setSearchQuery(searchQueryState, "")
        setSelectedCategory(selectedCategoryState, "ALL")
    } else {
        viewModel.selectHomeProvider(vendor.code, true)
    }
}

@Composable
private fun ResetFilterLabel(
    isBn: Boolean,
    searchQueryState: MutableState<String>,
    selectedCategoryState: MutableState<String>
) {
    // This is the same test handleResetOrSelectHome makes, so "Reset Filter" shows exactly when a
    // click would clear filters and "Retry" when it would reload the vendor; change both together.
    val resetTextStr = if (getSearchQuery(searchQueryState) != "" || getSelectedCategory(selectedCategoryState) != "ALL") {
        if (isBn) "রিসেট করুন" else "Reset Filter"
    } else {
        if (isBn) "আবার চেষ্টা করুন" else "Retry"
    }
    Text(resetTextStr, color = winBatePrimaryText, fontWeight = FontWeight.Bold)
}

// Grid items are keyed by game id and share one content type.
private val GameItemKey: (CasinoGame) -> Any = { it.id }
/**
 * One constant content type lets the grid reuse any card's composition for any other game.
 */
private val GameItemContentType: (CasinoGame) -> Any = { "provider_game_card" }

private fun LazyGridScope.providerGameItems(
    filteredGames: List<CasinoGame>,
    isLoggedIn: State<Boolean>,
    onLaunchGame: (CasinoGame) -> Unit,
    viewModel: MainViewModel,
    favIds: State<Set<String>>,
    showLoginDialogState: MutableState<Boolean>
) {
    // Keys taken from game ids keep each card's state with its game when filtering removes or
    // reorders items, and lazy grids require these keys to be unique within filteredGames.
    items(filteredGames, key = GameItemKey, contentType = GameItemContentType) { currentGame ->
        GameCardItem(
            game = currentGame,
            isLoggedIn = isLoggedIn.value,
            onPlayClick = { onLaunchGame(currentGame) },
            viewModel = viewModel,
            isLiked = favIds.value.contains(currentGame.id),
            onToggleFavorite = {
                if (!isLoggedIn.value) {
                    // A logged-out user never reaches toggleFavorite and gets the login dialog
                    // instead.
                    setShowLoginDialog(showLoginDialogState, true)
                } else {
                    viewModel.toggleFavorite(currentGame.id)
                }
            }
        )
    }
}

/**
 * Lowers the same flag that the favorite toggle raises.
 */
private fun dismissLoginDialog(showLoginDialogState: MutableState<Boolean>) {
    setShowLoginDialog(showLoginDialogState, false)
}

@Composable
private fun LoginRequiredTitle(isBn: Boolean) {
    Text(if (isBn) "লগইন প্রয়োজন" else "Log In Required", color = winBatePrimaryLight)
}

@Composable
private fun LoginRequiredText(isBn: Boolean) {
    Text(
        if (isBn) "গেম খেলতে অনুগ্রহ করে আপনার Lumora অ্যাকাউন্টে লগইন করুন।"
        else "Please log in to your Lumora account to play games.",
        color = winBateText
    )
}

@Composable
private fun LoginConfirmButton(
    isBn: Boolean,
    showLoginDialogState: MutableState<Boolean>,
    onNavigateToLogin: () -> Unit
) {
    // The dialog flag is lowered first, and then control passes to the login navigation callback.
    Button(
        onClick = {
            setShowLoginDialog(showLoginDialogState, false)
            onNavigateToLogin()
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = winBatePrimary
        )
    ) {
        Text(if (isBn) "লগইন" else "Log In", color = winBatePrimaryText, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LoginDismissButton(
    isBn: Boolean,
    showLoginDialogState: MutableState<Boolean>
) {
    // Cancel only lowers the dialog flag, with no navigation and no change to favorites.
    TextButton(onClick = { setShowLoginDialog(showLoginDialogState, false) }) {
        Text(if (isBn) "বাতিল" else "Cancel", color = winBateTextMuted)
    }
}
