/*
 * Tile, logo and top-bar values are private to this file, while the chip brush and shape are
 * internal so other files in the module can style chips the same way.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateBackground
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.data.model.ActiveVendor
import com.example.ui.components.ProviderLogoContent
import com.example.ui.theme.WinBatePrimary
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.CasinoGame
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateSurfaceBorder
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateBorderActiveGold
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ui.theme.WinBatePrimary
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.LinearProgressIndicator
import com.example.ui.theme.WinBateTextMuted
import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.example.ui.theme.WinBatePrimaryLight
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateText

// Shared colour, gradient and shape values used to style provider tiles, the
// top bar and the provider chips on the casino provider screen.

internal val ProviderChipIdleBrush = Brush.horizontalGradient(listOf(Color(0xFF131D36), Color(0xFF0E162B)))
/**
 * The 999.dp radius is larger than half of any chip's height, so Compose clamps the corners into a
 * full pill.
 */
internal val ProviderChipShape  = RoundedCornerShape(999.dp)

/*
 * Renders one provider tile for a grid, choosing between two layouts from one flag. The compact
 * branch draws a 48dp logo-only box and returns early. Otherwise a 68dp column stacks a 34dp logo
 * box, a 4dp gap and a one-line name. Both branches use the same modifier order, border-width rule
 * and click handling, so selection changes only colours, border width and label weight. The
 * caller's modifier comes first in each chain, so its constraints apply before the tile's own
 * width and height.
 */
// The tile that shows one casino provider, either as a logo-only box or as a logo
// with its name beneath it.

private val ProviderTileShape   = RoundedCornerShape(0.dp)
/**
 * These solid fills are used only by the compact logo-only branch; the named tile uses the
 * gradient brushes below instead.
 */
private val ProviderLogoTileIdleBg     = Color(0xFF181D2E)
private val ProviderLogoTileSelectedBg = Color(0xFF111523)
/**
 * This idle border belongs to the compact branch; the named branch writes its own translucent
 * white idle border inline.
 */
private val ProviderLogoTileBorder     = Color(0xFF252D45)
private val ProviderTileSelectedBrush = Brush.verticalGradient(
    listOf(Color(0xFF171B2C), Color(0xFF12162A))
)
private val ProviderTileIdleBrush = Brush.verticalGradient(
    listOf(Color(0xFF0D1121), Color(0xFF0B101D))
)

/**
 * Compact provider-logo cell — highlights the tile border when selected.
 */
@Composable
fun ProviderGridTile(
    vendor: ActiveVendor,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    testTagValue: String,
    modifier: Modifier = Modifier,
    /**
     * When false, the tile renders as a fixed-size logo-only cell
     * (no provider name under the logo). When true, renders the larger logo + name tile.
     */
    showName: Boolean = true,
) {
    // In both layouts a selected tile's border is 0.5dp thicker than an idle one: 1.5dp against
    // 1dp.
    val borderWidth = if (isSelected) 1.5.dp else 1.dp

    // Modifier order matters here. Clickable comes before padding, so the whole 48dp box, inset
    // included, is the touch target, and the border is drawn at the outer edge.
    if (!showName) {
        // Compact logo-only cell: fixed height, border + selected tint applied on the outer Box.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(ProviderTileShape)
                .background(if (isSelected) ProviderLogoTileSelectedBg else ProviderLogoTileIdleBg)
                .border(
                    borderWidth,
                    if (isSelected) WinBatePrimary else ProviderLogoTileBorder,
                    ProviderTileShape,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 3.dp, vertical = 4.dp)
                .testTag(testTagValue),
            contentAlignment = Alignment.Center,
        ) {
            // The logo fills whatever the 3dp horizontal and 4dp vertical inset leaves of the box.
            ProviderLogoContent(
                vendor = vendor,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Without this return, the named column below would also be emitted after the compact box.
        return
    }

    val bgBrush = if (isSelected) ProviderTileSelectedBrush else ProviderTileIdleBrush
    // This height is fixed. After the 6dp top and bottom padding, 56dp remain; the 34dp logo box
    // and 4dp spacer take 38dp, which leaves 18dp for the label.
    val tileHeight = 68.dp

    // Content is centred vertically, so any height left over after the logo box, spacer and label
    // is split evenly above and below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(tileHeight)
            .clip(ProviderTileShape)
            .background(bgBrush)
            .border(borderWidth, if (isSelected) WinBatePrimary else Color(0x1EFFFFFF), ProviderTileShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .testTag(testTagValue),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo area has a fixed height so it can't force extra tile height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            contentAlignment = Alignment.Center,
        ) {
            ProviderLogoContent(vendor = vendor, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(4.dp))

        // Single-line label; falls back to the vendor code when the name is blank.
        val label = if (vendor.name.isBlank()) vendor.code else vendor.name
        // A name too long for the tile is cut to one line with an ellipsis instead of growing the
        // tile. Selection switches the text to the selection colour and bold weight.
        Text(
            text      = label,
            style     = MaterialTheme.typography.labelSmall.copy(
                color      = if (isSelected) WinBatePrimary else Color(0xFFCBD5E1),
                fontSize   = 9.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            ),
            maxLines  = 1,
            overflow  = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Shows one provider's games full screen, reading games, favorites, login state and language from
 * MainViewModel as lifecycle-aware state. The games come from the ViewModel's direct provider
 * list, or from a provider match over the full catalog when that list is empty. Only games with a
 * cover image are kept. They are then narrowed by a search query and a category chip, both local
 * state that resets when the vendor code changes. A when-block picks a loading view, an empty
 * view, a no-match view or the grid, and a tap on a game asks guests to log in instead of
 * launching it.
 */
/**
 * Full-screen page listing one provider's games, with search, category chips,
 * pull-to-refresh and a login prompt for guests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderGamesFullScreen(
    vendor: ActiveVendor,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onLaunchGame: (CasinoGame) -> Unit,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val homeProviderDirectGames by viewModel.homeProviderDirectGames.collectAsStateWithLifecycle()
    val allCatalogGames by viewModel.allCatalogGames.collectAsStateWithLifecycle()
    val selectedHomeVendor by viewModel.selectedHomeVendor.collectAsStateWithLifecycle()
    val isLoading by viewModel.isHomeProviderLoading.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteGameIds.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val currentLang by viewModel.language.collectAsStateWithLifecycle()
    // Lowercasing with Locale.ROOT keeps the check independent of the device locale. For example,
    // "bn-BD" gives true and "en" gives false, and every label below picks its text from this
    // flag.
    val isBn = currentLang.lowercase(Locale.ROOT).startsWith("bn")

    // Keyed on vendor.code so that showing a different provider starts with an empty query.
    // Without the key, the old search would carry over to the new provider.
    var searchQuery by remember(vendor.code) { mutableStateOf("") }
    // Also keyed on vendor.code so the category resets to ALL for a new provider. This matters
    // because the previous provider's category may not exist in the new list.
    var selectedCategory by remember(vendor.code) { mutableStateOf("ALL") }
    // Not keyed on the vendor, so the dialog's visibility only changes through the game tap and
    // the dialog's own buttons.
    var showLoginDialog by remember { mutableStateOf(false) }

    // The system back gesture goes to the same callback as the top-bar back button, so both leave
    // the screen the same way.
    BackHandler(onBack = onBack)

    // Keep the ViewModel's selected home provider pinned to this provider.
    LaunchedEffect(vendor.code) {
        // This reads the selected vendor as it stands when the effect launches and compares it
        // without regard to case. So "PG" and "pg" count as already selected, and no second
        // selectHomeProvider call is made.
        if (!selectedHomeVendor.equals(vendor.code, ignoreCase = true)) {
            viewModel.selectHomeProvider(vendor.code)
        }
    }

    // Without direct provider games, fall back to matching the full catalog off the main thread.
    var localCatalogMatches by remember(vendor.code) { mutableStateOf(emptyList<CasinoGame>()) }
    // The effect reruns when the vendor changes or the catalog size changes. The filter runs only
    // while the direct list is empty.
    LaunchedEffect(vendor.code, allCatalogGames.size) {
        if (homeProviderDirectGames.isEmpty()) {
            // Matching the whole catalog runs on the Default dispatcher so a large list does not
            // block the UI thread. The result is written back into Compose state.
            withContext(Dispatchers.Default) {
                // A null provider becomes an empty string, and surrounding spaces are trimmed
                // before the case-insensitive match. For example, " pg " matches vendor code "PG".
                localCatalogMatches = allCatalogGames.filter { game ->
                    (game.provider ?: "").trim().equals(vendor.code, ignoreCase = true)
                }
            }
        }
    }

    // Direct provider games always win when present. The catalog matches are used only when the
    // direct list is empty.
    val providerGames = remember(homeProviderDirectGames, localCatalogMatches) {
        val source = if (homeProviderDirectGames.isNotEmpty()) homeProviderDirectGames else localCatalogMatches
        // Games without a cover image are dropped here. Every count, category and empty state
        // below therefore only counts games that have a cover.
        source.filter { it.hasCoverImage }
    }
    // Categories are trimmed, lowercased and deduplicated, and blank ones are skipped. For
    // example, " Slots", "slots", "Live" and null give ["slots", "live"], and then ["ALL",
    // "slots", "live"]. With one category or none, the list is empty and no chips are shown.
    val categories = remember(providerGames) {
        providerGames
            .mapNotNull { it.category?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank) }
            .distinct()
            .let { cats -> if (cats.size > 1) listOf("ALL") + cats else emptyList() }
    }
    val filteredGames = remember(providerGames, searchQuery, selectedCategory) {
        val q = searchQuery.trim()
        val selectedIsAll = selectedCategory.equals("ALL", ignoreCase = true)
        // When there is no query and ALL is selected, the unfiltered list is reused as is.
        // Otherwise a game must pass both the category test and the query test.
        if (q.isEmpty() && selectedIsAll) providerGames else providerGames.filter { game ->
            val categoryMatches = selectedIsAll || (game.category ?: "").trim().equals(selectedCategory, ignoreCase = true)
            // The trimmed query matches a substring of the title or the provider. For example, "
            // book " searches for "book", and a blank query matches every game.
            val queryMatches = q.isEmpty() ||
                game.title.contains(q, ignoreCase = true) ||
                (game.provider ?: "").contains(q, ignoreCase = true)
            categoryMatches && queryMatches
        }
    }
    val gridState = rememberLazyGridState()
    // Scroll back to the top whenever the search or category filter changes.
    LaunchedEffect(searchQuery, selectedCategory) {
        // The check skips the scroll when the grid is already at the top. The effect also runs
        // once on first composition, when the check is usually false.
        if (gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0) gridState.scrollToItem(0)
    }

    // System bar padding keeps the top bar and grid clear of the status and navigation bars. The
    // Column's children stack as top bar, search field, optional chips, then the content area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("provider_games_full_screen"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ProviderTopBarBrush)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight lets this group take all the width the refresh button leaves. The title
            // column can then shrink and ellipsize long provider names.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(48.dp).testTag("provider_fullscreen_back"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = if (isBn) "পেছনে যান" else "Back",
                        tint = Color.White,
                    )
                }
                // A fixed 58 by 34 dp frame keeps provider logos of different shapes at the same
                // size. ProviderLogoContent fills the padded area inside it.
                Box(
                    modifier = Modifier
                        .size(width = 58.dp, height = 34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xFF131D36))
                        .border(1.dp, Color(0x40F59E0B), RoundedCornerShape(9.dp))
                        .padding(horizontal = 5.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    ProviderLogoContent(
                        vendor,
                        Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A blank vendor name falls back to the vendor code, so the title is never
                    // empty.
                    Text(
                        vendor.name.ifBlank { vendor.code },
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        when {
                            // The loading text shows only while nothing is displayed yet. After
                            // that the count uses the shown game total, or vendor.gameCount when
                            // no game has loaded. For example, 0 loaded games and a gameCount of
                            // 150 give "150 Games".
                            isLoading && providerGames.isEmpty() -> if (isBn) "গেমস লোড হচ্ছে..." else "Loading games..."
                            else -> if (isBn) "${providerGames.size.takeIf { it > 0 } ?: vendor.gameCount}টি গেম" else "${providerGames.size.takeIf { it > 0 } ?: vendor.gameCount} Games"
                        },
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = WinBatePrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
            // This button, pull-to-refresh and the Try Again button all call the same
            // refreshProvider with the full vendor.
            IconButton(onClick = { selectProviderFromRow(viewModel, vendor) }, modifier = Modifier.size(48.dp).testTag("provider_fullscreen_refresh")) {
                Icon(Icons.Default.Refresh, contentDescription = if (isBn) "রিফ্রেশ" else "Refresh", tint = Color.White)
            }
        }
        HorizontalDivider(thickness = 1.dp, color = WinBateSurfaceBorder)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color(0xFF0E162B))
                .border(1.dp, if (searchQuery.isNotEmpty()) WinBateBorderActiveGold else Color(0x22FFFFFF), RoundedCornerShape(11.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Search, contentDescription = "Search", modifier = Modifier.size(18.dp), tint = if (searchQuery.isNotEmpty()) WinBatePrimary else WinBateTextMuted)
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The hint sits in the same Box under the text field and disappears once a
                // character is typed. This gives a placeholder without using a Material text
                // field.
                if (searchQuery.isEmpty()) {
                    Text(if (isBn) "${vendor.name} গেম খুঁজুন..." else "Search ${vendor.name} games...", style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().testTag("provider_fullscreen_search"),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(WinBatePrimary),
                )
            }
            // The clear button appears only with a non-empty query. Clearing it also triggers the
            // scroll-to-top effect.
            if (searchQuery.isNotEmpty()) {
                IconButton(onClick = { searchQuery = "" }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", modifier = Modifier.size(16.dp), tint = WinBateTextMuted)
                }
            }
        }
        // The chip row is hidden when the provider has fewer than two categories, because a single
        // chip would filter nothing.
        if (categories.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(bottom = 10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip keys come from a distinct list, so they are unique. Clicking a chip
                // stores its lowercase value, which the filter compares without regard to case.
                items(categories, key = { it }) { category: String ->
                    val isSelected = selectedCategory.equals(category, ignoreCase = true)
                    val label = if (category.equals("ALL", ignoreCase = true)) {
                        if (isBn) "সব" else "ALL"
                    } else {
                        // Chip labels are uppercased only for display. The stored and compared
                        // value stays lowercase, and so does the chip's test tag, for example
                        // provider_fullscreen_category_slots.
                        category.uppercase(Locale.ROOT)
                    }
                    Box(
                        modifier = Modifier
                            .testTag("provider_fullscreen_category_$category")
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (isSelected) WinBatePrimary else WinBateSurfaceElevated)
                            .border(1.dp, if (isSelected) WinBatePrimary else WinBateSurfaceBorder, RoundedCornerShape(18.dp))
                            .clickable { selectedCategory = category }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isSelected) WinBateBackground else Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The pull indicator shows only while games are already on screen. When the list is empty,
        // the centered spinner below covers loading instead, so the two indicators never appear
        // together.
        PullToRefreshBox(
            isRefreshing = isLoading && providerGames.isNotEmpty(),
            onRefresh = { selectProviderFromRow(viewModel, vendor) },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The branch order matters. Loading with no games shows a spinner, no games after
                // loading shows Try Again, no filter match shows Show All, and only then is the
                // grid drawn. A provider with games but a query that matches none reaches the
                // third branch.
                when {
                    isLoading && providerGames.isEmpty() -> Box(Modifier.fillMaxSize().background(WinBateBackground), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { CircularProgressIndicator(color = WinBatePrimary, strokeWidth = 3.dp); Spacer(Modifier.height(14.dp)); Text(if (isBn) "${vendor.name} গেমস লোড হচ্ছে..." else "Loading ${vendor.name} games...", style = MaterialTheme.typography.bodyMedium.copy(WinBateTextMuted)) } }
                    providerGames.isEmpty() -> Box(Modifier.fillMaxSize().background(WinBateBackground), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text("🎰", fontSize = 44.sp); Spacer(Modifier.height(10.dp)); Text(if (isBn) "এই প্রোভাইডারের কোনো গেম পাওয়া যায়নি" else "No games found for this provider", style = MaterialTheme.typography.bodyMedium.copy(WinBateTextMuted)); Spacer(Modifier.height(10.dp)); Button(onClick = { selectProviderFromRow(viewModel, vendor) }, colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary, contentColor = WinBateBackground)) { Text(if (isBn) "আবার লোড করুন" else "Try Again", fontWeight = FontWeight.Bold) } } }
                    // Show All resets both the query and the category, so the full provider list
                    // comes back in one tap.
                    filteredGames.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("🔍", fontSize = 36.sp); Spacer(Modifier.height(8.dp)); Text(if (isBn) "\"$searchQuery\" এর জন্য কোনো গেম পাওয়া যায়নি" else "No game found for \"$searchQuery\"", style = MaterialTheme.typography.bodyMedium.copy(WinBateTextMuted), maxLines = 2); Spacer(Modifier.height(10.dp)); Button(onClick = { searchQuery = ""; selectedCategory = "ALL" }, colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary, contentColor = WinBateBackground)) { Text(if (isBn) "সব দেখান" else "Show All") } } }
                    else -> LazyVerticalGrid(
                        state = gridState,
                        columns = GridCells.Adaptive(minSize = 120.dp),
                        contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 72.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Game ids serve as lazy keys, so they must be unique within the filtered
                        // list; Compose throws on duplicate keys. With GridCells.Adaptive(120dp)
                        // and 8dp spacing, a width of 384dp fits three columns.
                        items(filteredGames, key = { it.id }) { game: CasinoGame ->
                            val isFav = game.id in favoriteIds
                            // Guests who tap a card get the login dialog, and onLaunchGame is
                            // called only when isLoggedIn is true. A category such as "LIVE
                            // CASINO" is shown as "Live casino", and a blank category shows no
                            // label.
                            GameCard(
                                game = game,
                                onClick = {
                                    if (isLoggedIn) onLaunchGame(game) else showLoginDialog = true
                                },
                                onFavToggle = { viewModel.toggleFavoriteGame(game) },
                                isFav = isFav,
                                cardHeight = 132.dp,
                                categoryLabel = if (game.category.isNullOrBlank()) null else game.category.lowercase().replaceFirstChar { it.uppercase() },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Column, so it overlays the whole screen. Dismissing it any
    // way only clears the flag.
    if (showLoginDialog) {
        // The confirm button hides the dialog before calling onNavigateToLogin. This way the
        // dialog is already closed if the user comes back to this screen.
        AlertDialog(
            onDismissRequest = { showLoginDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLoginDialog = false
                    onNavigateToLogin()
                }) {
                    Text(if (isBn) "লগইন" else "Login", fontWeight = FontWeight.Bold, color = WinBatePrimary)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }) {
                    Text(if (isBn) "বাতিল" else "Cancel", color = WinBateTextMuted)
                }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = WinBatePrimary, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(if (isBn) "লগইন প্রয়োজন" else "Login Required", fontWeight = FontWeight.Bold, color = Color.White)
                }
            },
            text = { Text(if (isBn) "গেম খেলতে অনুগ্রহ করে আগে লগইন করুন।" else "Please log in before launching games.", style = MaterialTheme.typography.bodyMedium.copy(color = WinBateTextMuted)) },
            containerColor = WinBateSurfaceElevated,
        )
    }
}

/**
 * The brush is a top-level value, so one gradient instance is shared by every composition of the
 * top bar. It runs vertically from the first color at the top to the second at the bottom.
 */
private val ProviderTopBarBrush = Brush.verticalGradient(colors = listOf(Color(0xFF101827), Color(0xFF070B12)))

/*
 * Supplies helper pieces for a provider games screen in Compose. Small accessors read or write the
 * value of State and MutableState holders handed in by the caller, so the caller passes the
 * holders themselves rather than plain values. Icon composables choose their accessibility label
 * from an isBn flag. Provider selection hands a vendor's code to MainViewModel. categoryRow adds
 * one clickable Text per category to a LazyListScope, and each tap writes that category's name
 * into the selected-category state.
 */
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

/*
 * Renders the body of a casino provider's games screen inside a pull-to-refresh Box, choosing one
 * of three states from the loading flag, the filtered game list and the search and category
 * filters. A full-screen spinner shows only on a first load, when nothing is listed yet. An empty
 * list gives a message and a button that calls handleResetOrSelectHome with the shared view
 * model, vendor and filter states. Otherwise a three-column grid is shown, its items built by
 * providerGameItems, with a thin progress bar laid over it while a reload runs.
 */
// Pull-to-refresh content of the casino provider screen: picks between a loading state,
// an empty state and the games grid.
@Composable
private fun BoxScope.providerGamesPullContent(
    filteredGames: List<CasinoGame>,
    isLoading: State<Boolean>,
    isBn: Boolean,
    vendor: ActiveVendor,
    searchQuery: MutableState<String>,
    selectedCategory: MutableState<String>,
    viewModel: MainViewModel,
    gridState: LazyGridState,
    favoriteIds: State<Set<String>>,
    isLoggedIn: State<Boolean>,
    onLaunchGame: (CasinoGame) -> Unit,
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
            // handleResetOrSelectHome can act on both the current search and the category.
            Button(
                onClick = { handleResetOrSelectHome(vendor, viewModel, searchQuery, selectedCategory) },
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
                // The helper adds its items into this grid's LazyGridScope.
                providerGameItems(filteredGames, isLoggedIn, onLaunchGame, viewModel, favoriteIds, showLoginDialog)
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

/*
 * Holds private pieces of the provider games screen: a reset handler and label that share the
 * search-query and category states, a lazy-grid extension that renders game cards, and the parts
 * of a login-required dialog. The handler and the label test those two states the same way, so the
 * label's wording matches what a click will do. When a logged-out user taps favorite, the only
 * effect is to raise the login dialog flag, and the confirm and dismiss buttons lower it again.
 */
// With no filter active the vendor is reloaded; otherwise the search and category filters are cleared.
private fun handleResetOrSelectHome(
    vendor: ActiveVendor,
    viewModel: MainViewModel,
    searchQueryState: androidx.compose.runtime.MutableState<String>,
    selectedCategoryState: androidx.compose.runtime.MutableState<String>
) {
    // "ALL" marks the unfiltered category, so any other category or a non-empty query counts as an
    // active filter.
    val queryIsEmpty = searchQuery(searchQueryState).isEmpty()
    val categoryIsAll = selectedCategory(selectedCategoryState) == "ALL"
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
    val resetTextStr = if (searchQuery(searchQueryState) != "" || selectedCategory(selectedCategoryState) != "ALL") {
        if (isBn) "রিসেট করুন" else "Reset Filter"
    } else {
        if (isBn) "আবার চেষ্টা করুন" else "Retry"
    }
    Text(resetTextStr, color = WinBatePrimaryText, fontWeight = FontWeight.Bold)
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
        GameCard(
            game = currentGame,
            onClick = { if (isLoggedIn.value) onLaunchGame(currentGame) else setShowLoginDialog(showLoginDialogState, true) },
            isFav = favIds.value.contains(currentGame.id),
            onFavToggle = {
                if (!isLoggedIn.value) {
                    // A logged-out user never reaches toggleFavorite and gets the login dialog
                    // instead.
                    setShowLoginDialog(showLoginDialogState, true)
                } else {
                    viewModel.toggleFavoriteGame(currentGame)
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
    Text(if (isBn) "লগইন প্রয়োজন" else "Log In Required", color = WinBatePrimaryLight)
}

@Composable
private fun LoginRequiredText(isBn: Boolean) {
    Text(
        if (isBn) "গেম খেলতে অনুগ্রহ করে আপনার Lumora অ্যাকাউন্টে লগইন করুন।"
        else "Please log in to your Lumora account to play games.",
        color = WinBateText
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
            containerColor = WinBatePrimary
        )
    ) {
        Text(if (isBn) "লগইন" else "Log In", color = WinBatePrimaryText, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LoginDismissButton(
    isBn: Boolean,
    showLoginDialogState: MutableState<Boolean>
) {
    // Cancel only lowers the dialog flag, with no navigation and no change to favorites.
    TextButton(onClick = { setShowLoginDialog(showLoginDialogState, false) }) {
        Text(if (isBn) "বাতিল" else "Cancel", color = WinBateTextMuted)
    }
}
