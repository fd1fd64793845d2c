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
import com.example.util.HomeCatalogUtils
import com.example.util.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.grid.items as gridItems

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
    var searchText by remember(vmSearchQuery) { mutableStateOf(vmSearchQuery) }
    var showProviderSheet by remember { mutableStateOf(false) }
    var loginRequiredDialog by remember { mutableStateOf(false) }
    // Favorites mode is held only here and is never sent to the view model, so the view model's
    // selected category keeps its value while favorites are shown.
    var showFavorites by remember { mutableStateOf(false) }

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
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The null entry is the favorites tab. It is selected only in favorites mode,
                    // while a category tab is selected only when favorites mode is off and its id
                    // matches the view model's category.
                    items(tabs) { category ->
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
                }
            }
        }

        // Game grid with pull to refresh
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Branch order matters: the spinner wins over the empty message, so an empty list
            // during loading shows progress rather than "No games found".
            when {
                showLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = WinBatePrimary
                )
                // Shown when the current list is empty after loading, including favorites mode
                // with no favorites or no title match.
                displayedGames.isEmpty() -> Text(
                    text = "No games found",
                    modifier = Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.bodyMedium.copy(color = WinBateTextMuted)
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Three fixed columns of 3:4 cards that show only the game title at the
                    // bottom.
                    gridItems(displayedGames) { game ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(0.75f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(WinBateSurfaceElevated)
                                .clickable {
                                    // Logged-out taps open the login dialog instead of launching;
                                    // onLaunchGame is only called while isLoggedIn is true.
                                    if (isLoggedIn) onLaunchGame(game) else loginRequiredDialog = true
                                }
                                .padding(6.dp),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            Text(
                                text = game.title,
                                style = MaterialTheme.typography.labelSmall.copy(color = Color.White)
                            )
                        }
                    }
                }
            }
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
                                // The sheet is closed before onOpenProvider runs, so it is not
                                // still open when the caller navigates to the provider.
                                showProviderSheet = false
                                onOpenProvider(vendor)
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
