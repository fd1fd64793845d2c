/*
 * Supplies helper pieces for a provider games screen in Compose. Small accessors read or write the
 * value of State and MutableState holders handed in by the caller, so the caller passes the
 * holders themselves rather than plain values. Icon composables choose their accessibility label
 * from an isBn flag. Provider selection hands a vendor's code to MainViewModel. categoryRow adds
 * one clickable Text per category to a LazyListScope, and each tap writes that category's name
 * into the selected-category state.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.ui.theme.WinBatePrimary
import com.example.ui.viewmodel.MainViewModel

/**
 * Reading value during composition records a read, so the calling composable recomposes whenever
 * the holder changes.
 */
private fun homeProviderDirectGames(delegate: State<List<CasinoGame>>): List<CasinoGame> =
    delegate.value
private fun allCatalogGames(delegate: State<List<CasinoGame>>): List<CasinoGame> =
    delegate.value
private fun selectedHomeVendor(delegate: State<String>): String =
    delegate.value
private fun isLoading(delegate: State<Boolean>): Boolean =
    delegate.value
private fun favoriteIds(delegate: State<Set<String>>): Set<String> =
    delegate.value
private fun isLoggedIn(delegate: State<Boolean>): Boolean =
    delegate.value
private fun currentLang(delegate: State<String>): String =
    delegate.value
private fun searchQuery(delegate: MutableState<String>): String =
    delegate.value
/**
 * Assigning value on a MutableState makes every composable that read it recompose.
 */
private fun setSearchQuery(delegate: MutableState<String>, s: String) {
    delegate.value = s
}
private fun selectedCategory(delegate: MutableState<String>): String =
    delegate.value
private fun setSelectedCategory(delegate: MutableState<String>, s: String) {
    delegate.value = s
}
private fun showLoginDialog(delegate: MutableState<Boolean>): Boolean =
    delegate.value
private fun setShowLoginDialog(delegate: MutableState<Boolean>, flag: Boolean) {
    delegate.value = flag
}
private fun localCatalogMatches(delegate: MutableState<List<CasinoGame>>): List<CasinoGame> =
    delegate.value
private fun setLocalCatalogMatches(delegate: MutableState<List<CasinoGame>>, list: List<CasinoGame>) {
    delegate.value = list
}
@Composable
private fun backIcon(isBn: Boolean) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = (if (isBn) "ফিরে যান" else "Back"),
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
/**
 * Only vendor.code is passed on, always with true; what that flag does is decided inside
 * selectHomeProvider.
 */
private fun selectProviderFromRow(viewModel: MainViewModel, vendor: ActiveVendor) {
    viewModel.selectHomeProvider(vendor.code, true)
}
@Composable
private fun refreshIcon(isBn: Boolean) {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = (if (isBn) "রিফ্রেশ" else "Refresh"),
        modifier = Modifier.size(20.dp),
        tint = WinBatePrimary
    )
}
private fun onSearchChange(searchQuery: MutableState<String>, it: String) {
    setSearchQuery(searchQuery, it)
}
/**
 * Clearing goes through the same setter as typing, so anything reading the query state reacts to
 * the empty value the same way.
 */
private fun clearSearch(searchQuery: MutableState<String>) {
    setSearchQuery(searchQuery, "")
}
// Category chips of the LazyRow, keyed by the category name itself.
private fun categoryRow(
    availableCategories: List<String>,
    isBn: Boolean,
    providerGames: List<CasinoGame>,
    selectedCategory: MutableState<String>,
    lazyRowScope: LazyListScope
) {
    // LazyRow keys must be unique within the list, so a repeated category name makes Compose throw
    // instead of showing two chips.
    lazyRowScope.items(
        items = availableCategories,
        key = ::categoryKey
    ) { category ->
        Text(
            text = category,
            modifier = Modifier.clickable { setSelectedCategory(selectedCategory, category) }
        )
    }
}
/**
 * The name is its own key, so a chip keeps its identity when the list is reordered.
 */
private fun categoryKey(it: String): Any = it
/**
 * This does the same call as selectProviderFromRow, so both entry points select a provider in the
 * same way.
 */
private fun selectProviderFromMenu(viewModel: MainViewModel, vendor: ActiveVendor) {
    viewModel.selectHomeProvider(vendor.code, true)
}
