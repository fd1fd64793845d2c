/*
 * Renders the casino lobby: a search field, a provider filter button, a rail of up to four
 * provider tiles, a row of category tabs with an extra favorites tab, and a pull-to-refresh game
 * grid. Data flows one way from the view model's state flows into the composables. User actions go
 * back through setCasinoSearch, setCasinoCategory and refresh, or out through the onLaunchGame,
 * onOpenProvider and onNavigateToLogin callbacks. Search text, the favorites toggle, the provider
 * sheet and the login dialog are local UI state that this screen alone owns. Favorites are
 * filtered here in the UI from the full catalog, not by the view model.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.model.CategoryConfig
import com.example.ui.screens.home.LocalDecorMotionPaused
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.example.ui.theme.WinBateHeartActive
import com.example.ui.theme.WinBateHeartInactive
import com.example.util.HomeCatalogUtils
import com.example.util.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import com.example.data.model.AppConfig
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.theme.WinBateRoseCancel
import com.example.ui.theme.WinBateText
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.res.stringResource
import com.example.R
import com.example.ui.theme.WinBatePrimary
import androidx.compose.material.icons.filled.LocalFireDepartment
import com.example.ui.theme.WinBatePrimaryText

/**
 * Casino lobby: search bar, provider filter button, provider rail, category tabs and the game grid,
 * plus the provider picker sheet and the login required dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CasinoScreen(
    viewModel: MainViewModel,
    onLaunchGame: (CasinoGame) -> Unit,
    onNavigateToLogin: () -> Unit,
    onOpenProvider: (ActiveVendor) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Every flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED, and each emission recomposes only the readers of that value.
    val casinoGames by viewModel.casinoGames.collectAsStateWithLifecycle()
    val activeVendors by viewModel.activeVendors.collectAsStateWithLifecycle()
    val selectedCategory by viewModel.selectedCategory.collectAsStateWithLifecycle()
    val selectedVendor by viewModel.selectedVendor.collectAsStateWithLifecycle()
    val vmSearchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val isCasinoLoading by viewModel.isCasinoLoading.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val appConfig by viewModel.appConfig.collectAsStateWithLifecycle()
    val currentLang by viewModel.language.collectAsStateWithLifecycle()
    val favoriteGameIds by viewModel.favoriteGameIds.collectAsStateWithLifecycle()
    val allCatalogGames by viewModel.allCatalogGames.collectAsStateWithLifecycle()

    // Language check by prefix, so "bn" or "bn-BD" gives true and "en" gives false; it picks the
    // hard-coded provider headings below.
    val isBn = currentLang.lowercase().startsWith("bn")

    // Keyed on vmSearchQuery, so the local text is re-seeded whenever the view model's query
    // changes, for example after a clear or an update from elsewhere, and keystrokes stay local
    // until the debounce pushes them.
    val searchTextState = remember(vmSearchQuery) { mutableStateOf(vmSearchQuery) }
    var searchText by searchTextState
    var showProviderSheet by remember { mutableStateOf(false) }
    val loginRequiredDialogState = remember { mutableStateOf(false) }
    var loginRequiredDialog by loginRequiredDialogState
    // Favorites mode is held only here and is never sent to the view model, so the view model's
    // selected category keeps its value while favorites are shown.
    val showFavoritesState = remember { mutableStateOf(false) }
    var showFavorites by showFavoritesState

    val gridState = rememberLazyGridState()
    // Rebuilt only when one of its four keys changes. The full catalog is the source, and
    // casinoGames is used only while the catalog is still empty, so favorites are not limited by
    // the current category or vendor filter.
    val favoriteGames = remember(allCatalogGames, casinoGames, favoriteGameIds, vmSearchQuery) {
        val favorites = HomeCatalogUtils.buildFavoriteGames(
            allCatalogGames.ifEmpty { casinoGames },
            favoriteGameIds
        )
        // The query is applied by case-insensitive title match. For example, a query of " roul "
        // becomes "roul" and keeps "Roulette Live". A blank query keeps every favorite.
        val query = vmSearchQuery.trim()
        if (query.isNotEmpty()) favorites.filter { it.title.contains(query, ignoreCase = true) } else favorites
    }
    // The grid shows either the view model's filtered casino list or the locally built favorites
    // list, never both.
    val displayedGames = if (showFavorites) favoriteGames else casinoGames
    // The spinner is suppressed in favorites mode because favorites come from already loaded data
    // and don't wait on the casino request.
    val showLoading = !showFavorites && isCasinoLoading

    // Jumps the grid back to the top whenever the category, vendor or favorites mode changes, so a
    // new list doesn't open mid-scroll; the check skips the call when the grid is already at item
    // 0 with no offset.
    LaunchedEffect(selectedCategory, selectedVendor, showFavorites) {
        if (gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0) {
            gridState.scrollToItem(0)
        }
    }

    // Categories come from the remote layout config with any "sports" entry removed
    // (case-insensitive). If nothing is left, or the config is null, the fixed list below is used,
    // so the tab row is never empty.
    val categories = remember(appConfig) {
        val cats = appConfig?.layout?.categories?.filter { !it.id.equals("sports", ignoreCase = true) } ?: emptyList()
        if (cats.isNotEmpty()) {
            cats
        } else {
            // Fixed fallback of six category configs; their ids ("hot", "slots", "crash", "live",
            // "fishing", "cards") are the keys sent to setCasinoCategory and used to group tab
            // sub-labels.
            listOf(
                com.example.data.model.CategoryConfig("hot", "Hot", "হট", "Hot Games", "\u099c\u09a8\u09aa\u09cd\u09b0\u09bf\u09af\u09bc \u0997\u09c7\u09ae"),
                com.example.data.model.CategoryConfig("slots", "Slots", "স্লট", "Featured Slots", "স্লট গেম"),
                com.example.data.model.CategoryConfig("crash", "Crash", "ক্র্যাশ", "Crash Games", "ক্র্যাশ গেম"),
                com.example.data.model.CategoryConfig("live", "Live", "লাইভ", "Live Casino", "লাইভ ক্যাসিনো"),
                com.example.data.model.CategoryConfig("fishing", "Fishing", "ফিশিং", "Fishing Games", "ফিশিং গেম"),
                com.example.data.model.CategoryConfig("cards", "Cards", "কার্ডস", "Card & Table", "পোকার ও টেবিল")
            )
        }
    }

    // Debounce the local search text before pushing it to the view model
    LaunchedEffect(searchText) {
        // Each keystroke changes searchText, which cancels the running effect and its delay, so
        // only text left unchanged for 100 ms reaches the view model. The equality check stops a
        // push when the text was just re-seeded from vmSearchQuery.
        if (searchText != vmSearchQuery) {
            kotlinx.coroutines.delay(100L)
            viewModel.setCasinoSearch(searchText)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
    ) {
        // Search bar, provider filter button, provider rail and category tabs
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WinBateBackground)
                .padding(top = 6.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Top bar: the search field takes all spare width, and the fixed 40 dp provider button
            // beside it opens the provider sheet. The button is highlighted whenever
            // selectedVendor is anything other than the exact string "ALL".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Search field
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0C152E))
                        .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Search",
                        modifier = Modifier.size(18.dp),
                        tint = WinBateTextMuted
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn underneath the text field in the same Box and
                        // appears only while the local text is empty, because BasicTextField has
                        // no built-in hint.
                        if (searchText.isEmpty()) {
                            Text(
                                text = I18n.t("search_games", currentLang),
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = WinBateTextMuted,
                                    fontSize = 13.sp
                                )
                            )
                        }
                        // Typing updates only local state; the debounced effect above forwards it
                        // to the view model.
                        BasicTextField(
                            value = searchText,
                            onValueChange = { searchText = it },
                            modifier = Modifier.fillMaxWidth().testTag("casino_search_input"),
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodySmall.copy(
                                color = Color.White,
                                fontSize = 13.sp
                            ),
                            cursorBrush = SolidColor(WinBatePrimary)
                        )
                    }

                    // Clear search button
                    if (searchText.isNotEmpty()) {
                        // Clearing resets the local text and calls setCasinoSearch("") at once,
                        // skipping the 100 ms debounce so the full list comes back straight away.
                        IconButton(
                            onClick = {
                                searchText = ""
                                viewModel.setCasinoSearch("")
                            },
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Clear",
                                modifier = Modifier.size(16.dp),
                                tint = WinBateTextMuted
                            )
                        }
                    }
                }

                // Provider filter button
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (selectedVendor != "ALL") Color(0xFF142247) else Color(0xFF0C152E)
                        )
                        .border(
                            1.dp,
                            if (selectedVendor != "ALL") Color(0xFFFFAA00) else Color(0x26FFFFFF),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable { showProviderSheet = true }
                        .testTag("casino_providers_sheet_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Tune,
                        contentDescription = "Select Provider",
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFFFAA00)
                    )
                }

            }

            // The rail and its header are skipped entirely when no vendors are active.
            if (activeVendors.isNotEmpty()) {
                // Only the first four vendors, in the view model's order, get a rail slot; the
                // rest are reachable through the sheet.
                val topVendors = remember(activeVendors) { activeVendors.take(4) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .testTag("casino_lobby_provider_rail"),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The header row opens the provider sheet only when there are more than four
                    // vendors, which is the same condition that shows the "All (n)" chip.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = activeVendors.size > 4) { showProviderSheet = true }
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (isBn) "গেম প্রোভাইডার" else "Game Providers",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        if (activeVendors.size > 4) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0x1AF59E0B))
                                    .padding(horizontal = 8.dp, vertical = 3.dp)
                                    .testTag("casino_providers_all_btn"),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The count is the total number of active vendors, not just the
                                // ones hidden from the rail; with 7 vendors it reads "All (7)".
                                Text(
                                    text = if (isBn) "সব (${activeVendors.size})" else "All (${activeVendors.size})",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = WinBatePrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                Icon(
                                    imageVector = Icons.Default.KeyboardArrowDown,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = WinBatePrimary
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A tile counts as selected when selectedVendor matches either the
                        // vendor's code or its name, ignoring case. Tapping a rail tile calls
                        // onOpenProvider and does not change the lobby filter.
                        topVendors.forEach { vendor ->
                            val isSelected =
                                selectedVendor.equals(vendor.code, ignoreCase = true) ||
                                    selectedVendor.equals(vendor.name, ignoreCase = true)
                            ProviderGridTile(
                                vendor,
                                isSelected,
                                { onOpenProvider(vendor) },
                                "casino_provider_logo_${vendor.code}",
                                Modifier.weight(1f),
                                false
                            )
                        }
                        // Fills the empty slots with weighted spacers so tiles keep a quarter of
                        // the width each. For example, with 2 vendors, 2 spacers are added and the
                        // two tiles stay the same size as in a full rail.
                        repeat(4 - topVendors.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            // A null entry marks the extra tab placed right after "slots" (or at the end)
            val tabs = remember(categories) {
                // Example: with categories [hot, slots, crash], slotsIndex is 1 and insertAt is 2,
                // which gives [hot, slots, null, crash]. Without a "slots" id the null favorites
                // tab is appended at the end.
                val slotsIndex = categories.indexOfFirst { it.id.equals("slots", ignoreCase = true) }
                val insertAt = if (slotsIndex >= 0) slotsIndex + 1 else categories.size
                categories.toMutableList<CategoryConfig?>().apply { add(insertAt, null) }
            }

            // Builds, per tab, the list of game titles used for the small sub-label. It restarts
            // whenever any of the four inputs changes and starts as an empty map, so tabs show no
            // sub-label until the first build finishes.
            val tabRollNames by produceState(
                initialValue = emptyMap<String, List<String>>(),
                allCatalogGames,
                casinoGames,
                favoriteGames,
                categories
            ) {
                // Grouping runs on Dispatchers.Default to keep a full-catalog scan off the main
                // thread, using the same catalog-or-casino fallback as favoriteGames.
                value = withContext(Dispatchers.Default) {
                    val source = allCatalogGames.ifEmpty { casinoGames }
                    buildMap {
                        categories.forEach { category ->
                            put(
                                category.id,
                                source.filter { it.category.equals(category.id, ignoreCase = true) }.map { it.title }
                            )
                        }
                        // Favorites are stored under the fixed key "favorites", which is the key
                        // the null tab looks up below.
                        put("favorites", favoriteGames.map { it.title })
                    }
                }
            }

            // Provides LocalDecorMotionPaused as a lambda that reads gridState.isScrollInProgress
            // when called, so content inside the tab row can check whether the game grid is
            // scrolling at that moment instead of recomposing on every scroll change.
            CompositionLocalProvider(LocalDecorMotionPaused provides { gridState.isScrollInProgress }) {
                CasinoCategoryTabs(
                    tabEntries = tabs,
                    isBn = isBn,
                    tabRollNames = rememberUpdatedState(tabRollNames),
                    currentLang = rememberUpdatedState(currentLang),
                    selectedCategory = rememberUpdatedState(selectedCategory),
                    viewModel = viewModel,
                    showFavorites = showFavoritesState
                )
            }
        }

        // Game grid with pull to refresh
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { refreshFromPull(viewModel) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            casinoScreenPullContent(
                showLoading = showLoading,
                displayedGames = displayedGames,
                casinoGamesState = rememberUpdatedState(casinoGames),
                isBn = isBn,
                viewModel = viewModel,
                searchTextState = searchTextState,
                showFavoritesState = showFavoritesState,
                selectedVendorState = rememberUpdatedState(selectedVendor),
                gridState = gridState,
                favoriteGameIdsState = rememberUpdatedState(favoriteGameIds),
                isLoggedInState = rememberUpdatedState(isLoggedIn),
                onLaunchGame = onLaunchGame,
                loginRequiredDialogState = loginRequiredDialogState,
            )
        }
    }

    // Provider picker sheet
    if (showProviderSheet) {
        // The sheet's search text is remembered inside the if block, so it leaves composition when
        // the sheet closes and starts empty each time the sheet opens.
        var providerSearch by remember { mutableStateOf("") }
        val filteredSheetVendors = remember(activeVendors, providerSearch) {
            // Matches a trimmed, lowercased query against vendor name or code. For example, "pg "
            // becomes "pg" and keeps a vendor with code "PG" or a name containing "pg".
            val query = providerSearch.trim().lowercase()
            if (query.isEmpty()) activeVendors else activeVendors.filter {
                it.name.lowercase().contains(query) || it.code.lowercase().contains(query)
            }
        }

        // Swiping down or tapping the scrim only hides the sheet and leaves the vendor filter as
        // it was.
        ModalBottomSheet(
            onDismissRequest = { showProviderSheet = false },
            containerColor = WinBateSurfaceElevated
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = if (isBn) "গেম প্রোভাইডার (${activeVendors.size})" else "Game Providers (${activeVendors.size})",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                )
                BasicTextField(
                    value = providerSearch,
                    onValueChange = { providerSearch = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0C152E))
                        .padding(12.dp),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        color = Color.White,
                        fontSize = 13.sp
                    ),
                    cursorBrush = SolidColor(WinBatePrimary)
                )
                // Four columns to match the rail's four-tile width; the header shows the total
                // vendor count, not the filtered count.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    gridItems(filteredSheetVendors) { vendor ->
                        val isSelected =
                            selectedVendor.equals(vendor.code, ignoreCase = true) ||
                                selectedVendor.equals(vendor.name, ignoreCase = true)
                        ProviderGridTile(
                            vendor,
                            isSelected,
                            {
                                // Picking a provider filters the lobby to it, and picking the
                                // selected one again goes back to all providers.
                                showProviderSheet = false
                                viewModel.setCasinoVendor(if (isSelected) "ALL" else vendor.code)
                            },
                            "casino_sheet_provider_${vendor.code}",
                            Modifier,
                            false
                        )
                    }
                }
            }
        }
    }

    // Login required dialog
    if (loginRequiredDialog) {
        // Dismissing or pressing Cancel only clears the flag. Login clears it first and then calls
        // onNavigateToLogin, so the dialog doesn't reappear when the user returns.
        AlertDialog(
            onDismissRequest = { loginRequiredDialog = false },
            containerColor = WinBateSurfaceElevated,
            confirmButton = {
                TextButton(
                    onClick = {
                        loginRequiredDialog = false
                        onNavigateToLogin()
                    }
                ) {
                    Text(text = "Login", color = WinBatePrimary)
                }
            },
            dismissButton = {
                TextButton(onClick = { loginRequiredDialog = false }) {
                    Text(text = "Cancel", color = WinBateTextMuted)
                }
            },
            title = {
                Text(text = "Login Required", color = Color.White)
            },
            text = {
                Text(text = "Please log in to play this game.", color = WinBateTextMuted)
            }
        )
    }
}

/*
 * Builds the casino lobby screen in Jetpack Compose. It turns the view model's flows into Compose
 * state and keeps its own UI state: local search text, the provider sheet and login dialog flags,
 * the favorites toggle and the grid scroll state. Small helpers read and write those State
 * holders. Search clearing and provider opening are forwarded to the view model or to the caller's
 * callback. Category tabs are drawn as a LazyRow keyed by category id. Scrolling the grid back to
 * the top runs as an animation inside a caller-supplied coroutine scope.
 */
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
    tabEntries: List<CategoryConfig?>,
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
    tabEntries: List<CategoryConfig?>,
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

/**
 * One tab of the category row: tabEntries[index], where a null entry is the favorites tab.
 */
@Composable
private fun casinoTabItem(
    tabEntries: List<CategoryConfig?>,
    index: Int,
    isBn: Boolean,
    viewModel: MainViewModel,
    showFavorites: MutableState<Boolean>,
    tabRollNames: State<Map<String, List<String>>>,
    currentLang: State<String>,
    selectedCategory: State<String>
) {
    // The null entry is the favorites tab. It is selected only in favorites mode,
    // while a category tab is selected only when favorites mode is off and its id
    // matches the view model's category.
    val category = tabEntries[index]
    var showFavorites by showFavorites
    val selectedCategory by selectedCategory
    val currentLang by currentLang
    val tabRollNames by tabRollNames
    val selected = if (category == null) {
        showFavorites
    } else {
        !showFavorites && selectedCategory.equals(category.id, ignoreCase = true)
    }
    val label = if (category == null) {
        I18n.t("favorites", currentLang)
    } else {
        I18n.t(category.id, currentLang)
    }
    // The sub-label is the first title in the tab's group. For example, if the
    // first catalog game whose category is "crash" is titled "Aviator", the
    // Crash tab shows that under its name. An empty group gives null.
    val rollName = tabRollNames[category?.id ?: "favorites"]?.firstOrNull()
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) WinBatePrimary else WinBateSurfaceElevated)
            .clickable {
                // The favorites tab only flips the local flag. A category tab
                // clears favorites mode and asks the view model to switch
                // category, and either change also triggers the scroll reset
                // above.
                if (category == null) {
                    showFavorites = true
                } else {
                    showFavorites = false
                    viewModel.setCasinoCategory(category.id)
                }
            }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                color = if (selected) Color.Black else Color.White,
                fontWeight = FontWeight.Bold
            )
        )
        // Tabs with no matching games, or whose titles are still being
        // grouped, show only their label.
        if (rollName != null) {
            Text(
                text = rollName,
                style = MaterialTheme.typography.labelSmall.copy(color = WinBateTextMuted)
            )
        }
    }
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

/*
 * Chooses what the casino games area shows, based on the loading flag and the lists it is given: a
 * centered spinner while loading with no games at all, an empty-state message when the filtered
 * list is empty, or an adaptive grid of game cards otherwise. Filter and favorites state arrives
 * as Compose state holders, so button handlers write both into the caller's state and into the
 * view model. The grid reads favorite ids and login state per item, so those values can change
 * without rebuilding the grid content lambda. Game launch and the login-required dialog go back to
 * the caller through onLaunchGame and loginRequiredDialogState.
 */
// Draws the casino games area inside the pull-to-refresh box:
// a loading spinner, an empty-state message, or the games grid with its progress bar.
@Composable
private fun BoxScope.casinoScreenPullContent(
    showLoading: Boolean,
    displayedGames: List<CasinoGame>,
    casinoGamesState: State<List<CasinoGame>>,
    isBn: Boolean,
    viewModel: MainViewModel,
    searchTextState: MutableState<String>,
    showFavoritesState: MutableState<Boolean>,
    selectedVendorState: State<String>,
    gridState: LazyGridState,
    favoriteGameIdsState: State<Set<String>>,
    isLoggedInState: State<Boolean>,
    onLaunchGame: (CasinoGame) -> Unit,
    loginRequiredDialogState: MutableState<Boolean>,
) {
    // Branch order matters here. The spinner case tests the full game list, not displayedGames, so
    // a refresh over cached games skips the spinner and reaches the grid with a thin bar on top. A
    // load whose filters hide every game lands in the empty state instead. For example,
    // showLoading true with 20 cached games but none matching the search shows the empty state.
    when {
        showLoading && casinoGamesValue(casinoGamesState).isEmpty() -> {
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
                    imageVector = if (showFavoritesValue(showFavoritesState)) Icons.Outlined.FavoriteBorder else Icons.Filled.Casino,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = if (showFavoritesValue(showFavoritesState)) {
                        WinBateRoseCancel.copy(alpha = 0.85f)
                    } else {
                        WinBateTextMuted
                    },
                )
                Spacer(Modifier.height(12.dp))
                // isBn picks between the two literal strings for each message; no other text
                // lookup is done here.
                Text(
                    text = if (showFavoritesValue(showFavoritesState)) {
                        if (isBn) "কোনো প্রিয় গেম নেই" else "No favorite games yet"
                    } else {
                        if (isBn) "কোনো গেম পাওয়া যায়নি" else "No games found"
                    },
                    color = WinBateText,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (showFavoritesValue(showFavoritesState)) {
                        if (isBn) "যেকোনো গেমের কোণে হার্ট আইকনে চাপ দিন, গেমটি এখানে জমা থাকবে।" else "Tap the heart on any game card to save it here."
                    } else {
                        if (isBn) "সার্চ বা প্রোভাইডার ফিল্টার পরিবর্তন করে আবার দেখুন।" else "Try clearing search or choosing another provider or category."
                    },
                    color = WinBateTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                if (showFavoritesValue(showFavoritesState)) {
                    Spacer(Modifier.height(16.dp))
                    // This handler is remembered so the Button gets the same onClick across
                    // recompositions. It writes the flag through the holder, so leaving the
                    // favorites view reaches the caller's state, and then asks the view model for
                    // every vendor in the HOT category.
                    val browseHotGames = remember(viewModel) {
                        {
                            showFavoritesState.value = false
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
                if (!showFavoritesValue(showFavoritesState) &&
                    (selectedVendorValue(selectedVendorState) != "ALL" || searchTextValue(searchTextState).isNotEmpty())
                ) {
                    Spacer(Modifier.height(16.dp))
                    // This clears both the local holder that backs the search field and the view
                    // model's search, so the visible text and the applied filter stay in step.
                    // Resetting only one would leave text on screen that no longer filters, or the
                    // reverse. The vendor goes back to ALL, matching the condition above.
                    val clearSearchAndVendor = remember(searchTextState, viewModel) {
                        {
                            searchTextState.value = ""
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
                // The lambda is rebuilt only when the list, the state holders, the launch callback
                // or the view model change. Favorites and login are read from .value inside each
                // item, so toggling a heart recomposes that card rather than recreating the whole
                // grid content.
                val gridContent: LazyGridScope.() -> Unit = remember(
                    displayedGames,
                    favoriteGameIdsState,
                    isLoggedInState,
                    onLaunchGame,
                    viewModel,
                ) {
                    {
                        // Keys join vendor and id, so the same id under two vendors still gives
                        // distinct keys; for example, vendor X with id 12 becomes X_12. Each pair
                        // must appear once in the list. Stable keys let the grid keep scroll
                        // position and item state when the list is filtered or reordered.
                        items(displayedGames, key = { "${it.vendor}_${it.id}" }) { g ->
                            val favoriteIdsSnapshot = favoriteGameIdsState.value
                            // Favorite membership is tested on id alone, and toggling also sends
                            // only the id to the view model, so vendor plays no part in favorites.
                            GameCard(
                                game = g,
                                isFav = g.id in favoriteIdsSnapshot,
                                onClick = { if (isLoggedInState.value) onLaunchGame(g) else loginRequiredDialogState.value = true },
                                onFavToggle = { if (isLoggedInState.value) viewModel.toggleFavoriteGame(g) else loginRequiredDialogState.value = true },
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

/*
 * Renders the body of a provider picker: a header with the provider count, a search box and a
 * four-column grid of vendors. The search text lives in providerSearch, a MutableState owned by
 * the caller, and both typing and the clear button write to it. The narrowed list arrives
 * separately as filteredSheetVendors, so any filtering by the query happens outside this function.
 * The grid items are built by providerGridItems from the list, the open callback, the selected
 * vendor and the sheet visibility flag, and isBn switches every visible label between Bengali and
 * English.
 */
// Content of the provider sheet: title, search field and grid of providers.
@Composable
private fun ColumnScope.ProviderSheetContent(
    filteredSheetVendors: List<ActiveVendor>,
    selectedVendor: State<ActiveVendor?>,
    onOpenProvider: (ActiveVendor) -> Unit,
    isBn: Boolean,
    activeVendors: State<List<ActiveVendor>>,
    providerSearch: MutableState<String>,
    showProviderSheet: MutableState<Boolean>
) {
    // The column is capped at 520 dp tall. Together with the grid's weight(1f, fill = false), this
    // lets the grid take only the height its items need, up to what is left under the header and
    // search row, so a short list does not stretch the sheet.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The count reads activeVendors, not the filtered list, so it stays fixed while
            // searching: with 30 active vendors and a query matching 3, the title still shows 30.
            Text(if (isBn) "গেম প্রোভাইডার (${activeVendors.value.size})" else "Game Providers (${activeVendors.value.size})", style = MaterialTheme.typography.titleLarge, color = WinBateText)
        }

        // Search field
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0C152E))
                .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Search, contentDescription = "Search Providers", tint = WinBateTextMuted, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the input all the width left after the search icon, its spacer and,
            // when shown, the clear button.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Box stacks its children, so the placeholder sits beneath the undecorated text
                // field and appears only while the query is empty.
                if (providerSearch.value.isEmpty()) {
                    Text(
                        text = if (isBn) "প্রোভাইডার খুঁজুন..." else "Search providers...",
                        style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted)
                    )
                }
                // Single-line text input without decoration; the placeholder above shows behind it
                val searchStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White)
                // Each keystroke is written straight into providerSearch, and the field keeps no
                // local copy, so the text shown is always the shared state.
                BasicTextField(
                    value = providerSearch.value,
                    onValueChange = { providerSearch.value = it },
                    textStyle = searchStyle,
                    singleLine = true,
                    cursorBrush = SolidColor(WinBatePrimary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("provider_sheet_search_input")
                )
            }
            // The clear button appears only when there is text. Clicking it sets the query to an
            // empty string, which hides the button and brings back the placeholder on the next
            // recomposition.
            if (providerSearch.value.isNotEmpty()) {
                IconButton(onClick = { providerSearch.value = "" }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Clear Search", tint = WinBateTextMuted, modifier = Modifier.size(12.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // ── Provider Grid ──────────────────────────────────────────────────────
        val buildGrid: LazyGridScope.() -> Unit =
            remember(filteredSheetVendors, selectedVendor, onOpenProvider) {
                { providerGridItems(filteredSheetVendors, onOpenProvider, selectedVendor, showProviderSheet) }
            }
        // The builder lambda is remembered and rebuilt only when the filtered list, the selected
        // vendor state or the open callback changes. Inside it, this is the LazyGridScope the grid
        // supplies when it builds its items.
        LazyVerticalGrid(
            columns               = GridCells.Fixed(4),      // 4 equal columns
            modifier              = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)               // take up to the remaining height
                .testTag("provider_sheet_grid_4col"),
            contentPadding        = PaddingValues(bottom = 24.dp),
            verticalArrangement   = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content               = buildGrid
        )
    }
}

/*
 * Private helpers for a casino screen's Compose UI: the buttons of a login-required dialog, the
 * tiles of a provider picker grid, and small wrappers that hand values to setLoginRequiredDialog
 * and setProviderSearch. State is shared through MutableState holders owned by the caller. Both
 * dialog buttons and every provider tile close their dialog or sheet before any further action.
 */
private fun dismissLoginDialog(loginRequiredDialog: MutableState<Boolean>) {
    setLoginRequiredDialog(loginRequiredDialog, false)
}

@Composable
private fun LoginButton(
    onNavigateToLogin: () -> Unit,
    loginRequiredDialog: MutableState<Boolean>
) {
    // The click lambda is remembered with onNavigateToLogin as its key, so recompositions reuse it
    // until that callback changes.
    Button(
        onClick = remember(onNavigateToLogin) {
            {
                // The dialog is closed first, so it is already hidden when navigation starts.
                setLoginRequiredDialog(loginRequiredDialog, false)
                onNavigateToLogin()
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary)
    ) { Text(stringResource(R.string.app), fontWeight = FontWeight.Bold) }
}

@Composable
private fun LoginDismissButton(
    loginRequiredDialog: MutableState<Boolean>
) {
    TextButton(onClick = remember { { setLoginRequiredDialog(loginRequiredDialog, false) } }) {
        Text(stringResource(R.string.app_5))
    }
}

private fun LazyGridScope.providerGridItems(
    filteredSheetVendors: List<ActiveVendor>,
    onOpenProvider: (ActiveVendor) -> Unit,
    selectedVendor: State<ActiveVendor?>,
    showProviderSheet: MutableState<Boolean>
) {
    // Keys are vendor codes, so each code must be unique in filteredSheetVendors, or the lazy grid
    // throws. The single contentType lets every tile reuse the same layout.
    items(
        items = filteredSheetVendors,
        key = { it.code },
        contentType = { "provider_grid_tile" }
    ) { vendor ->
        ProviderGridTile(
            vendor = vendor,
            isSelected = selectedVendor.value?.code == vendor.code,
            testTagValue = "provider_sheet_tile_${vendor.code}",
            onClick = {
                showProviderSheet.value = false
                onOpenProvider(vendor)
            }
        )
    }
}

/**
 * Clearing passes the empty string as the new query.
 */
private fun clearProviderSearch(providerSearch: MutableState<String>) {
    setProviderSearch(providerSearch, "")
}

private fun providerSearchChanged(providerSearch: MutableState<String>, query: String) {
    setProviderSearch(providerSearch, query)
}

/*
 * Click handlers and small composables for a casino screen. The handlers write caller-owned
 * MutableState and forward the same choice to MainViewModel, so the screen's local flags and the
 * view model's filters stay in step. The button contents pick a Bengali or English label from
 * isBn. The grid extension draws a GameCard per game and reads the State values while each cell
 * composes, so changes to favorites or login recompose the cells.
 */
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
        tint = WinBatePrimaryText
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = if (isBn) "হট গেম দেখুন" else "Browse Hot Games",
        color = WinBatePrimaryText,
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
        color = WinBatePrimaryText,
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
            onClick = { if (isLoggedIn.value) onLaunchGame(game) else loginRequiredDialog.value = true },
            onFavToggle = { viewModel.toggleFavoriteGame(game) },
            isFav = favoriteGameIds.value.contains(game.id),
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

/**
 * The one game card of the home rows, the lobby grid and the provider page: the cover with the
 * title under a shade, a heart in the corner and an optional category label. [onClick] and
 * [onFavToggle] belong to the caller, which asks guests to log in first. Without [cardHeight] the
 * card keeps a 3:4 shape in its cell.
 */
@Composable
fun GameCard(
    game: CasinoGame,
    onClick: () -> Unit,
    onFavToggle: () -> Unit,
    isFav: Boolean,
    modifier: Modifier = Modifier,
    cardHeight: Dp? = null,
    categoryLabel: String? = null,
) {
    Box(
        modifier = modifier
            .then(if (cardHeight != null) Modifier.fillMaxWidth().height(cardHeight) else Modifier.fillMaxWidth().aspectRatio(0.75f))
            .clip(RoundedCornerShape(10.dp))
            .background(WinBateSurfaceElevated)
            .clickable(onClick = onClick)
            .testTag("game_card_${game.id}")
    ) {
        AsyncImage(
            model = game.resolvedImageUrl,
            contentDescription = game.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        Text(
            text = game.title,
            style = MaterialTheme.typography.labelSmall.copy(color = Color.White, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                .padding(horizontal = 6.dp, vertical = 5.dp),
        )
        if (categoryLabel != null) {
            Text(
                text = categoryLabel,
                style = MaterialTheme.typography.labelSmall.copy(color = WinBatePrimary, fontSize = 9.sp),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x99000000))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
        IconButton(
            onClick = onFavToggle,
            modifier = Modifier.align(Alignment.TopEnd).size(32.dp).testTag("fav_${game.id}"),
        ) {
            Icon(
                imageVector = if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = if (isFav) "Remove from favorites" else "Add to favorites",
                tint = if (isFav) WinBateHeartActive else WinBateHeartInactive,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
