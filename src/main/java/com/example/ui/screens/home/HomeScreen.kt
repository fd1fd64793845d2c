/*
 * The Home tab: a game search, the category tabs, the provider rail and one row per home section
 * with "see all" to the casino lobby.
 */
package com.example.ui.screens.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Phishing
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.ui.components.WinBateTextField
import com.example.ui.screens.casino.GameCard
import com.example.ui.screens.casino.ProviderGridTile
import com.example.ui.theme.WinBateAccent
import com.example.ui.theme.WinBateEmeraldLive
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateRoseCancel
import com.example.ui.theme.WinBateSecondaryGold
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateTigerOrange
import com.example.ui.viewmodel.MainViewModel
import com.example.util.HomeCatalogUtils
import com.example.util.I18n

/**
 * Asked by decorative motion (the tab icons) whether to hold still now, e.g. while a list
 * scrolls; the screen that holds the list provides it.
 */
val LocalDecorMotionPaused = staticCompositionLocalOf<() -> Boolean> { { false } }

/*
 * Groups a section's title, icon, accent color and games, private to this file.
 */
private data class HomeFilterSection(
    val title: String,
    val icon: ImageVector,
    val accentColor: Color,
    val games: List<CasinoGame>,
    val casinoCategory: String?,
)

/** The category tabs; "all" shows every section, another id only the section of that category. */
private val HomeTabs = listOf(
    HomeCategoryTabItem("all", "All", "সব", Icons.Default.Apps),
    HomeCategoryTabItem("hot", "Hot", "হট", Icons.Default.LocalFireDepartment, TabIconMotion.Flame),
    HomeCategoryTabItem("slots", "Slots", "স্লট", Icons.Default.Casino, TabIconMotion.DiceShake),
    HomeCategoryTabItem("crash", "Crash", "ক্র্যাশ", Icons.Default.RocketLaunch, TabIconMotion.Bounce),
    HomeCategoryTabItem("live", "Live", "লাইভ", Icons.Default.LiveTv, TabIconMotion.Pulse),
    HomeCategoryTabItem("fishing", "Fishing", "ফিশিং", Icons.Default.Phishing, TabIconMotion.Wave),
    HomeCategoryTabItem("cards", "Cards", "কার্ডস", Icons.Default.Style, TabIconMotion.Swing),
)

/**
 * Home: a non-blank search shows the matching games (the loaded catalogue and the server's
 * search), else the tabs, the providers and the sections of [MainViewModel.homeSections]. Guests
 * who tap a game or a heart go to [onNavigateToLogin]; "see all" hands the section's lobby
 * category to [onSeeAll].
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onLaunchGame: (CasinoGame) -> Unit,
    onNavigateToLogin: () -> Unit,
    onOpenProvider: (ActiveVendor) -> Unit,
    onSeeAll: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Each of these flows is collected only while the lifecycle is at least started. The screen
     * recomposes whenever the sections, the catalogue, the search results, the favourites, the
     * login state or the language change.
     */
    val homeSections by viewModel.homeSections.collectAsStateWithLifecycle()
    val casinoHomeData by viewModel.casinoHomeData.collectAsStateWithLifecycle()
    val allCatalogGames by viewModel.allCatalogGames.collectAsStateWithLifecycle()
    val remoteResults by viewModel.homeSearchRemoteResults.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteGameIds.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val lang by viewModel.language.collectAsStateWithLifecycle()
    /**
     * Any language code that starts with "bn" in any case, such as "bn" or "BN-bd", picks the
     * Bengali labels. Every other code falls back to English.
     */
    val isBn = lang.lowercase().startsWith("bn")

    /**
     * The query and the selected tab are saved state, so they survive recreation of the activity.
     * The tab starts on "all", which lets every non-empty section through.
     */
    var query by rememberSaveable { mutableStateOf("") }
    var selectedTab by rememberSaveable { mutableStateOf("all") }
    /**
     * This effect runs again on every change of the query, including the first composition with an
     * empty query and the moment the query is cleared. Each new run cancels the coroutine of the
     * previous one.
     */
    LaunchedEffect(query) { viewModel.searchHomeGamesRemote(query) }

    /**
     * Both gates send a guest to login instead of acting. A game launches, or a favourite toggles,
     * only while isLoggedIn is true.
     */
    val play: (CasinoGame) -> Unit = { if (isLoggedIn) onLaunchGame(it) else onNavigateToLogin() }
    val toggleFav: (CasinoGame) -> Unit = { if (isLoggedIn) viewModel.toggleFavoriteGame(it) else onNavigateToLogin() }
    /**
     * The sections are built in a fixed order. A section is then dropped when it has no games, or,
     * unless the tab is "all", when its category differs from the tab id. For example, with tab
     * "crash" only Crash Games survives, and only if crashGames is non-empty. The titles follow
     * the language and also serve as the list keys below.
     */
    val sections = listOf(
        HomeFilterSection(if (isBn) "জনপ্রিয় গেম" else "Hot Games", Icons.Default.LocalFireDepartment, WinBateTigerOrange, homeSections.hotGames, "hot"),
        HomeFilterSection(if (isBn) "স্লট গেম" else "Featured Slots", Icons.Default.Casino, WinBatePrimary, homeSections.slotsGames, "slots"),
        HomeFilterSection(if (isBn) "ক্র্যাশ গেম" else "Crash Games", Icons.Default.RocketLaunch, WinBateRoseCancel, homeSections.crashGames, "crash"),
        HomeFilterSection(if (isBn) "লাইভ ক্যাসিনো" else "Live Casino", Icons.Default.LiveTv, WinBateEmeraldLive, homeSections.liveCasinoGames, "live"),
        HomeFilterSection(if (isBn) "ফিশিং গেম" else "Fishing Games", Icons.Default.Phishing, WinBateAccent, homeSections.fishingGames, "fishing"),
        HomeFilterSection(if (isBn) "পোকার ও টেবিল" else "Card & Table", Icons.Default.Style, WinBateSecondaryGold, homeSections.cardsTableGames, "cards"),
    ).filter { it.games.isNotEmpty() && (selectedTab == "all" || it.casinoCategory == selectedTab) }

    val listState = rememberLazyListState()
    /**
     * The provided lambda reads the list's scroll flag each time it is asked. Any tab icon
     * composed under this provider sees whether the column is scrolling at the moment it composes.
     */
    CompositionLocalProvider(LocalDecorMotionPaused provides { listState.isScrollInProgress }) {
        LazyColumn(
            state = listState,
            modifier = modifier.fillMaxSize().testTag("home_screen"),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The search field is always the first item, so it stays on top whether or not a
            // search is running.
            item {
                WinBateTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = "",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    placeholder = I18n.t("search_games", lang),
                    leadingIcon = Icons.Default.Search,
                    testTag = "home_search_input",
                )
            }
            // isNotBlank treats a query of only spaces like an empty one, so a query such as "   "
            // still shows the tabs and the sections.
            if (query.isNotBlank()) {
                // HomeCatalogUtils combines the loaded catalogue with the server's results for
                // this query into one list.
                val results = HomeCatalogUtils.searchCatalogGames(allCatalogGames, remoteResults, query)
                if (results.isEmpty()) {
                    item { Text(if (isBn) "কোনো গেম পাওয়া যায়নি" else "No games found", color = WinBateTextMuted, modifier = Modifier.padding(16.dp)) }
                }
                // The results are laid out three per row. For example, 7 results give rows of 3, 3
                // and 1.
                items(results.chunked(3)) { row ->
                    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { game ->
                            GameCard(game, { play(game) }, { toggleFav(game) }, game.id in favoriteIds, Modifier.weight(1f))
                        }
                        // Weighted spacers fill out a short row so every card keeps a third of the
                        // width. The row of 1 from the example above gets 2 spacers instead of one
                        // card stretched across the screen.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // Returning from the builder ends the list here. During a search, the tabs, the
                // providers and the sections are not added.
                return@LazyColumn
            }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The tabs are keyed by id, so the ids in HomeTabs must be unique. A tap only
                    // stores the tab's id; the section filter above, recomputed on recomposition,
                    // does the rest.
                    items(HomeTabs, key = { it.id }) { tab ->
                        HomeTab(tab, isBn, selected = tab.id == selectedTab) { selectedTab = tab.id }
                    }
                }
            }
            // When there are no providers, the provider rail is left out entirely rather than
            // shown as an empty row.
            if (homeSections.orderedProviders.isNotEmpty()) {
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The tiles are keyed by vendor code. Compose rejects duplicate keys
                        // within one lazy list, so the codes must be distinct.
                        items(homeSections.orderedProviders, key = { it.code }) { vendor ->
                            ProviderGridTile(vendor, false, { onOpenProvider(vendor) }, "home_provider_${vendor.code}", Modifier.width(84.dp))
                        }
                    }
                }
            }
            // An empty section list has two causes, and casinoHomeData tells them apart. If it is
            // null, a spinner shows. Otherwise the data has arrived, but the current tab has no
            // games.
            if (sections.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        // Nothing arrived yet: the home feed is still loading.
                        if (casinoHomeData == null) CircularProgressIndicator(color = WinBatePrimary)
                        else Text(if (isBn) "কোনো গেম পাওয়া যায়নি" else "No games found", color = WinBateTextMuted)
                    }
                }
            }
            // There is one item per surviving section, keyed by its title. Two sections must
            // therefore never share a title within the same language.
            items(sections, key = { it.title }) { section ->
                Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(section.icon, contentDescription = null, tint = section.accentColor, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(section.title, color = WinBateText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // Only sections with a non-null category get a "see all" button. The button
                    // passes that category, for example "slots", to onSeeAll.
                    section.casinoCategory?.let { category ->
                        TextButton(onClick = { onSeeAll(category) }, modifier = Modifier.testTag("home_see_all_$category")) {
                            Text(if (isBn) "সব দেখুন" else "See all", color = WinBatePrimary)
                        }
                    }
                }
                // Each section scrolls its games sideways in fixed 110 dp cards. The cards are
                // keyed by game id, so an id may appear only once within a section.
                LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(section.games, key = { it.id }) { game ->
                        GameCard(game, { play(game) }, { toggleFav(game) }, game.id in favoriteIds, Modifier.width(110.dp), cardHeight = 146.dp)
                    }
                }
            }
        }
    }
}

/** One category tab: its moving icon over its label. */
@Composable
private fun HomeTab(tab: HomeCategoryTabItem, isBn: Boolean, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) WinBatePrimary else WinBateSurfaceElevated)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("home_tab_${tab.id}"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected tab draws a black icon and label on the primary background. An unselected tab
        // draws a primary icon and a white label on the elevated surface.
        Icon(tab.icon, contentDescription = null, tint = if (selected) Color.Black else WinBatePrimary, modifier = Modifier.size(18.dp).tabIconMotion(tab.motion))
        Text(if (isBn) tab.labelBn else tab.labelEn, color = if (selected) Color.Black else Color.White, style = MaterialTheme.typography.labelMedium)
    }
}

/** The icon's motion; it holds still while [LocalDecorMotionPaused] says so. */
@Composable
private fun Modifier.tabIconMotion(motion: TabIconMotion): Modifier {
    // Tabs with no motion get the modifier back unchanged. So does every tab while the column is
    // scrolling; the pause check runs each time this modifier is composed.
    if (motion == TabIconMotion.None || LocalDecorMotionPaused.current()) return this
    // t swings from -1 to 1 over 900 ms and then back again, repeating for ever because the repeat
    // mode reverses.
    val t by rememberInfiniteTransition(label = "tab_icon")
        .animateFloat(-1f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "tab_icon_t")
    // t is read inside the layer block, so each animation frame updates only the layer and does
    // not recompose the tab.
    return graphicsLayer {
        when (motion) {
            // Bounce and Wave move the icon up and down by at most 3 px, since t * 3 ranges from
            // -3 to 3.
            TabIconMotion.Bounce, TabIconMotion.Wave -> translationY = t * 3f
            // The shaking kinds rotate between -12 and 12 degrees. Any other motion, such as Flame
            // or Pulse, scales between 0.9 and 1.1. scaleY copies scaleX, so the icon keeps its
            // proportions.
            TabIconMotion.DiceShake, TabIconMotion.Jiggle, TabIconMotion.Swing -> rotationZ = t * 12f
            else -> { scaleX = 1f + t * 0.1f; scaleY = scaleX }
        }
    }
}
