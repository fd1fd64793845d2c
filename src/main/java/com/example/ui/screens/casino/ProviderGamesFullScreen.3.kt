/*
 * Shows one provider's games full screen, reading games, favorites, login state and language from
 * MainViewModel as lifecycle-aware state. The games come from the ViewModel's direct provider
 * list, or from a provider match over the full catalog when that list is empty. Only games with a
 * cover image are kept. They are then narrowed by a search query and a category chip, both local
 * state that resets when the vendor code changes. A when-block picks a loading view, an empty
 * view, a no-match view or the grid, and a tap on a game asks guests to log in instead of
 * launching it.
 */
package com.example.ui.screens.casino

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.ui.components.ProviderLogoContent
import com.example.ui.theme.winBateBackground
import com.example.ui.theme.winBatePrimary
import com.example.ui.theme.winBateSurfaceBorder
import com.example.ui.theme.winBateSurfaceElevated
import com.example.ui.theme.winBateTextMuted
import com.example.ui.theme.winBateBorderActiveGold
import com.example.ui.viewmodel.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.Locale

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
        val filtered = if (q.isEmpty() && selectedIsAll) providerGames else providerGames.filter { game ->
            val categoryMatches = selectedIsAll || (game.category ?: "").trim().equals(selectedCategory, ignoreCase = true)
            // The trimmed query matches a substring of the title or the provider. For example, "
            // book " searches for "book", and a blank query matches every game.
            val queryMatches = q.isEmpty() ||
                game.title.contains(q, ignoreCase = true) ||
                (game.provider ?: "").contains(q, ignoreCase = true)
            categoryMatches && queryMatches
        }
        filtered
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
            .background(winBateBackground)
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
                            color = winBatePrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
            // This button, pull-to-refresh and the Try Again button all call the same
            // refreshProvider with the full vendor.
            IconButton(onClick = { viewModel.refreshProvider(vendor) }, modifier = Modifier.size(48.dp).testTag("provider_fullscreen_refresh")) {
                Icon(Icons.Default.Refresh, contentDescription = if (isBn) "রিফ্রেশ" else "Refresh", tint = Color.White)
            }
        }
        HorizontalDivider(thickness = 1.dp, color = winBateSurfaceBorder)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color(0xFF0E162B))
                .border(1.dp, if (searchQuery.isNotEmpty()) winBateBorderActiveGold else Color(0x22FFFFFF), RoundedCornerShape(11.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Search, contentDescription = "Search", modifier = Modifier.size(18.dp), tint = if (searchQuery.isNotEmpty()) winBatePrimary else winBateTextMuted)
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The hint sits in the same Box under the text field and disappears once a
                // character is typed. This gives a placeholder without using a Material text
                // field.
                if (searchQuery.isEmpty()) {
                    Text(if (isBn) "${vendor.name} গেম খুঁজুন..." else "Search ${vendor.name} games...", style = MaterialTheme.typography.bodySmall.copy(color = winBateTextMuted, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().testTag("provider_fullscreen_search"),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(winBatePrimary),
                )
            }
            // The clear button appears only with a non-empty query. Clearing it also triggers the
            // scroll-to-top effect.
            if (searchQuery.isNotEmpty()) {
                IconButton(onClick = { searchQuery = "" }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", modifier = Modifier.size(16.dp), tint = winBateTextMuted)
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
                            .background(if (isSelected) winBatePrimary else winBateSurfaceElevated)
                            .border(1.dp, if (isSelected) winBatePrimary else winBateSurfaceBorder, RoundedCornerShape(18.dp))
                            .clickable { selectedCategory = category }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isSelected) winBateBackground else Color.White,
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
            onRefresh = { viewModel.refreshProvider(vendor) },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The branch order matters. Loading with no games shows a spinner, no games after
                // loading shows Try Again, no filter match shows Show All, and only then is the
                // grid drawn. A provider with games but a query that matches none reaches the
                // third branch.
                when {
                    isLoading && providerGames.isEmpty() -> Box(Modifier.fillMaxSize().background(winBateBackground), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { CircularProgressIndicator(color = winBatePrimary, strokeWidth = 3.dp); Spacer(Modifier.height(14.dp)); Text(if (isBn) "${vendor.name} গেমস লোড হচ্ছে..." else "Loading ${vendor.name} games...", style = MaterialTheme.typography.bodyMedium.copy(winBateTextMuted)) } }
                    providerGames.isEmpty() -> Box(Modifier.fillMaxSize().background(winBateBackground), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text("🎰", fontSize = 44.sp); Spacer(Modifier.height(10.dp)); Text(if (isBn) "এই প্রোভাইডারের কোনো গেম পাওয়া যায়নি" else "No games found for this provider", style = MaterialTheme.typography.bodyMedium.copy(winBateTextMuted)); Spacer(Modifier.height(10.dp)); Button(onClick = { viewModel.refreshProvider(vendor) }, colors = ButtonDefaults.buttonColors(containerColor = winBatePrimary, contentColor = winBateBackground)) { Text(if (isBn) "আবার লোড করুন" else "Try Again", fontWeight = FontWeight.Bold) } } }
                    // Show All resets both the query and the category, so the full provider list
                    // comes back in one tap.
                    filteredGames.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("🔍", fontSize = 36.sp); Spacer(Modifier.height(8.dp)); Text(if (isBn) "\"$searchQuery\" এর জন্য কোনো গেম পাওয়া যায়নি" else "No game found for \"$searchQuery\"", style = MaterialTheme.typography.bodyMedium.copy(winBateTextMuted), maxLines = 2); Spacer(Modifier.height(10.dp)); Button(onClick = { searchQuery = ""; selectedCategory = "ALL" }, colors = ButtonDefaults.buttonColors(containerColor = winBatePrimary, contentColor = winBateBackground)) { Text(if (isBn) "সব দেখান" else "Show All") } } }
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
                            HomeGameCard(
                                game = game,
                                onClick = {
                                    if (isLoggedIn) onLaunchGame(game) else showLoginDialog = true
                                },
                                onFavToggle = { viewModel.toggleFavorite(game) },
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
                    Text(if (isBn) "লগইন" else "Login", fontWeight = FontWeight.Bold, color = winBatePrimary)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }) {
                    Text(if (isBn) "বাতিল" else "Cancel", color = winBateTextMuted)
                }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = winBatePrimary, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(if (isBn) "লগইন প্রয়োজন" else "Login Required", fontWeight = FontWeight.Bold, color = Color.White)
                }
            },
            text = { Text(if (isBn) "গেম খেলতে অনুগ্রহ করে আগে লগইন করুন।" else "Please log in before launching games.", style = MaterialTheme.typography.bodyMedium.copy(color = winBateTextMuted)) },
            containerColor = winBateSurfaceElevated,
        )
    }
}

/**
 * The brush is a top-level value, so one gradient instance is shared by every composition of the
 * top bar. It runs vertically from the first color at the top to the second at the bottom.
 */
private val ProviderTopBarBrush = Brush.verticalGradient(colors = listOf(Color(0xFF101827), Color(0xFF070B12)))
