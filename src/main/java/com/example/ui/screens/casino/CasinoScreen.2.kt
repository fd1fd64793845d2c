/*
 * Builds the casino lobby screen in Jetpack Compose. It turns the view model's flows into Compose
 * state and keeps its own UI state: local search text, the provider sheet and login dialog flags,
 * the favorites toggle and the grid scroll state. Small helpers read and write those State
 * holders. Search clearing and provider opening are forwarded to the view model or to the caller's
 * callback. Category tabs are drawn as a LazyRow keyed by category id. Scrolling the grid back to
 * the top runs as an animation inside a caller-supplied coroutine scope.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CategoryConfig
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * The two game callbacks default to null, so callers can leave them out; forceLobbyOnly defaults
 * to false.
 */
@Composable
fun CasinoScreen(
    viewModel: MainViewModel,
    onOpenProvider: (ActiveVendor) -> Unit,
    onOpenSpinBrowser: ((String) -> Unit)? = null,
    onSpinRealGame: ((CasinoGame) -> Unit)? = null,
    forceLobbyOnly: Boolean = false
) {
    // Each collectAsState subscribes to a view model flow while this composable is in composition,
    // and each new emission recomposes the readers of that delegated value.
    val casinoGames by viewModel.casinoGames.collectAsState()
    val activeVendors by viewModel.activeVendors.collectAsState()
    val selectedCategory by viewModel.selectedCategoryFilter.collectAsState()
    val selectedVendor by viewModel.selectedVendorFilter.collectAsState()
    val vmSearchQuery by viewModel.casinoSearchQuery.collectAsState()
    val isCasinoLoading by viewModel.isCasinoLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val appConfig by viewModel.appConfig.collectAsState()
    val currentLang by viewModel.currentLanguage.collectAsState()
    val favoriteGameIds by viewModel.favoriteGameIds.collectAsState()
    val allCatalogGames by viewModel.allCatalogGames.collectAsState()
    val tabRollNames by viewModel.tabRollNames.collectAsState()

    // This is an exact string match, so only "bn" counts; a code such as "bn-BD" gives false.
    val isBn = currentLang == "bn"

    // The local search text starts empty and is separate from vmSearchQuery. Plain remember keeps
    // it across recompositions but not after the screen leaves composition.
    var searchText by remember { mutableStateOf("") }
    var showProviderSheet by remember { mutableStateOf(false) }
    var loginRequiredDialog by remember { mutableStateOf(false) }
    // Favorites view toggle, driven by the favorites chip in the category tabs.
    var showFavorites by remember { mutableStateOf(false) }

    // rememberLazyGridState keeps one scroll state for the grid across recompositions;
    // isGridScrolling below is derived from it.
    var gridState = rememberLazyGridState()
    // Recomputed only when the grid starts or stops scrolling.
    val isGridScrolling = remember { derivedStateOf { gridState.isScrollInProgress } }

}

/**
 * Ignores its vendor, so it can fill an (ActiveVendor) -> Unit slot where no action is wanted.
 */
private fun noOpVendorAction(vendor: ActiveVendor) {
}

/**
 * Each reader returns the holder's value at the moment of the call; a read made during composition
 * subscribes that scope to later changes.
 */
private fun casinoGamesValue(casinoGames: State<List<CasinoGame>>): List<CasinoGame> {
    return casinoGames.value
}

private fun activeVendorsValue(activeVendors: State<List<ActiveVendor>>): List<ActiveVendor> {
    return activeVendors.value
}

private fun selectedCategoryValue(selectedCategory: State<String>): String {
    return selectedCategory.value
}

private fun selectedVendorValue(selectedVendor: State<String>): String {
    return selectedVendor.value
}

private fun vmSearchQueryValue(vmSearchQuery: State<String>): String {
    return vmSearchQuery.value
}

private fun isCasinoLoadingValue(isCasinoLoading: State<Boolean>): Boolean {
    return isCasinoLoading.value
}

private fun isRefreshingValue(isRefreshing: State<Boolean>): Boolean {
    return isRefreshing.value
}

private fun isLoggedInValue(isLoggedIn: State<Boolean>): Boolean {
    return isLoggedIn.value
}

private fun appConfigValue(appConfig: State<AppConfig>): AppConfig {
    return appConfig.value
}

private fun currentLangValue(currentLang: State<String>): String {
    return currentLang.value
}

private fun favoriteGameIdsValue(favoriteGameIds: State<Set<String>>): Set<String> {
    return favoriteGameIds.value
}

private fun allCatalogGamesValue(allCatalogGames: State<List<CasinoGame>>): List<CasinoGame> {
    return allCatalogGames.value
}

private fun searchTextValue(searchText: MutableState<String>): String {
    return searchText.value
}

/**
 * Writes only the local holder; the view model's search query is left as it was.
 */
private fun setSearchText(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

private fun showProviderSheetValue(showProviderSheet: MutableState<Boolean>): Boolean {
    return showProviderSheet.value
}

private fun setShowProviderSheet(showProviderSheet: MutableState<Boolean>, value: Boolean) {
    showProviderSheet.value = value
}

private fun loginRequiredDialogValue(loginRequiredDialog: MutableState<Boolean>): Boolean {
    return loginRequiredDialog.value
}

private fun setLoginRequiredDialog(loginRequiredDialog: MutableState<Boolean>, value: Boolean) {
    loginRequiredDialog.value = value
}

private fun showFavoritesValue(showFavorites: MutableState<Boolean>): Boolean {
    return showFavorites.value
}

private fun setShowFavorites(showFavorites: MutableState<Boolean>, value: Boolean) {
    showFavorites.value = value
}

/**
 * Typing changes only the local text, so vmSearchQuery stays as it was until setCasinoSearch is
 * called.
 */
private fun onSearchTextChanged(searchText: MutableState<String>, text: String) {
    setSearchText(searchText, text)
}

/**
 * Resets the local text and the view model query together, so both end up as the same empty
 * string.
 */
private fun clearSearch(viewModel: MainViewModel, searchText: MutableState<String>) {
    setSearchText(searchText, "")
    viewModel.setCasinoSearch("")
}

private fun openProviderSheet(showProviderSheet: MutableState<Boolean>) {
    setShowProviderSheet(showProviderSheet, true)
}

/**
 * Does exactly the same as openProviderSheet: it sets the sheet flag to true.
 */
private fun openProviderSheetFromList(showProviderSheet: MutableState<Boolean>) {
    setShowProviderSheet(showProviderSheet, true)
}

/**
 * Hands the chosen vendor to the screen's onOpenProvider callback unchanged.
 */
private fun openProvider(onOpenProvider: (ActiveVendor) -> Unit, vendor: ActiveVendor) {
    onOpenProvider(vendor)
}

private fun tabRollNamesValue(tabRollNames: State<Map<String, List<String>>>): Map<String, List<String>> {
    return tabRollNames.value
}

/**
 * Reads the flag live on each call, whereas the remembered derivedStateOf in CasinoScreen caches
 * it between changes.
 */
private fun isGridScrolling(gridState: LazyGridState): Boolean {
    return gridState.isScrollInProgress
}

/**
 * Horizontal row of category tabs, tagged "casino_category_tabs".
 */
@Composable
private fun CasinoCategoryTabs(
    tabEntries: List<CategoryConfig>,
    isBn: Boolean,
    tabRollNames: State<Map<String, List<String>>>,
    currentLang: State<String>,
    selectedCategory: State<String>,
    viewModel: MainViewModel,
    showFavorites: MutableState<Boolean>
) {
    // The test tag lets UI tests find the row. Tabs get 12dp padding at both ends and a 10dp gap
    // between each other.
    LazyRow(
        modifier = Modifier.testTag("casino_category_tabs"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The row's own LazyListScope is passed on as scope, and all items are added through it.
        casinoTabItems(
            tabEntries = tabEntries,
            isBn = isBn,
            viewModel = viewModel,
            showFavorites = showFavorites,
            tabRollNames = tabRollNames,
            currentLang = currentLang,
            selectedCategory = selectedCategory,
            scope = this
        )
    }
}

/**
 * Adds one lazy item per entry in tabEntries; an empty list adds nothing.
 */
private fun LazyListScope.casinoTabItems(
    tabEntries: List<CategoryConfig>,
    isBn: Boolean,
    viewModel: MainViewModel,
    showFavorites: MutableState<Boolean>,
    tabRollNames: State<Map<String, List<String>>>,
    currentLang: State<String>,
    selectedCategory: State<String>,
    scope: LazyListScope
) {
    // LazyRow needs every key to be unique, so at most one entry may come out as the favorites
    // chip key. For example, entries with ids "slots", null and "live" get the keys "slots",
    // "casino_favorites_chip" and "live".
    scope.items(
        count = tabEntries.size,
        key = { index -> categoryKey(tabEntries[index]) },
        itemContent = { index ->
            casinoTabItem(
                tabEntries = tabEntries,
                index = index,
                isBn = isBn,
                viewModel = viewModel,
                showFavorites = showFavorites,
                tabRollNames = tabRollNames,
                currentLang = currentLang,
                selectedCategory = selectedCategory
            )
        }
    )
}

// An entry without a category (or without an id) is keyed as the favorites chip.
private fun categoryKey(it: CategoryConfig?) = it?.id ?: "casino_favorites_chip"

/**
 * Starts the view model's pull-to-refresh, which is what drives isRefreshing.
 */
private fun refreshFromPull(viewModel: MainViewModel) {
    viewModel.refreshOnPull()
}

/**
 * Returns at once, while the animation to item 0 runs in the given scope. The animation stops if
 * that scope is cancelled.
 */
internal fun smoothScrollGridToTop(scope: kotlinx.coroutines.CoroutineScope, gridState: LazyGridState) {
    scope.launch { gridState.animateScrollToItem(0) }
}
