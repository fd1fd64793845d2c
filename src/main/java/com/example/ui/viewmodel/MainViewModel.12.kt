/*
 * Builds the casino home screen's section lists (ordered providers, then hot, slots, crash, live,
 * fishing and cards games) from several state flows holding home data, lobby games, vendors and
 * the selected provider. A rebuild cancels the held job, takes a new sequence number and computes
 * on the default dispatcher. Its result is applied only if that number is still current, so the
 * latest rebuild always wins. Unfiltered results that contain games are hashed and written to the
 * catalog cache on the IO dispatcher, and a write is skipped when its hash matches the previous
 * one.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.repository.HomeSnapshot
import com.example.util.HomeCatalogUtils
import com.example.util.ProviderUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicLong

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var homeSectionsJob: Job? = null

    // Hash of the last home snapshot written to the catalog cache; skips identical writes
    @Volatile
    private var lastSavedSnapshotKey: Int = 0

    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _allCatalogGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeVendors = MutableStateFlow<List<ActiveVendor>>(emptyList())
    private val _homeSections = MutableStateFlow(
        HomeSectionsUiState(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    )

    // Incremented on every rebuild; a computation whose sequence is no longer current is discarded
    private val homeSectionsSeq = AtomicLong(0)
    /**
     * The value "ALL" in any letter case, or a blank string, means no provider filter; any other
     * value limits the sections to games matching that vendor.
     */
    internal val _selectedHomeVendor = MutableStateFlow("ALL")
    internal val _homeProviderDirectGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeProviderHomeData = MutableStateFlow<CasinoHomeData?>(null)

    /** Recomputes the home sections on the default dispatcher, superseding any rebuild in flight. */
    private suspend fun rebuildHomeSectionsNow(prefetchTopVisible: Boolean) {
        homeSectionsJob?.cancel()
        // The counter is incremented before computing starts, which makes every older computation
        // stale, because each run compares its own number with the counter before writing
        // anything.
        val mySeq = homeSectionsSeq.incrementAndGet()
        withContext(Dispatchers.Default) {
            computeAndApplyHomeSections(mySeq, prefetchTopVisible)
        }
    }

    /**
     * Each input flow is read once at the start, so the whole computation works from one snapshot
     * even if the flows change while it runs.
     */
    private fun computeAndApplyHomeSections(mySeq: Long, prefetchTopVisible: Boolean) {
        val homeSnapshot = _casinoHomeData.value
        val providerHomeSnapshot = _activeProviderHomeData.value
        val selectedProviderSnapshot = _selectedHomeVendor.value
        val providerDirectSnapshot = _homeProviderDirectGames.value
        val fullLobbySnapshot = _fullLobbyGames.value
        val vendorsSnapshot = _activeVendors.value
        val fallbackGames = _casinoGames.value

        val unified = collectUnifiedCatalog(homeSnapshot, fullLobbySnapshot)
        // This check comes before _allCatalogGames is written, so a superseded run writes nothing
        // at all.
        if (mySeq != homeSectionsSeq.get()) return
        if (unified.isNotEmpty()) {
            _allCatalogGames.value = unified
        }
        // When the merged catalog is empty, the plain game list is used instead, so sections can
        // still be built from it.
        val effectivePool = if (unified.isNotEmpty()) unified else fallbackGames

        // For example, "All" or "" counts as unfiltered and selects the general home data, while
        // any other code selects the provider's home data.
        val isProviderFiltered = !(selectedProviderSnapshot.equals("ALL", ignoreCase = true) ||
            selectedProviderSnapshot.isBlank())
        val activeHome = if (isProviderFiltered) providerHomeSnapshot else homeSnapshot

        val sectionPool: List<CasinoGame> = if (isProviderFiltered) {
            // The map is keyed by game id and keeps first-insertion order, so provider home
            // sections come first, then direct provider games, then matching pool games.
            // Re-putting an existing key keeps its position, so a later source can only fill in a
            // missing image.
            val combined = LinkedHashMap<String, CasinoGame>()

            // Only games with a cover image are kept; an entry that already has an image URL is never replaced
            fun upsert(g: CasinoGame) {
                if (!g.hasCoverImage) return
                val existing = combined[g.id]
                if (existing != null) {
                    if (!existing.rawImageUrl.isNullOrBlank()) return
                    if (g.rawImageUrl.isNullOrBlank()) return
                }
                combined[g.id] = g
            }

            providerHomeSnapshot?.sections?.values?.forEach { section ->
                section.games.forEach { upsert(it) }
            }
            providerDirectSnapshot.forEach { upsert(it) }
            // Pool games are kept only when ProviderUtils.matchesVendor accepts their provider and
            // vendor code for the current selection.
            effectivePool
                .filter { ProviderUtils.matchesVendor(it.provider, it.vendorCode, selectedProviderSnapshot) }
                .forEach { upsert(it) }
            combined.values.toList()
        } else {
            effectivePool
        }

        val orderedProviders = HomeCatalogUtils.buildOrderedProviders(vendorsSnapshot)
        val hotGames = HomeCatalogUtils.buildHotGames(
            sectionPool,
            activeHome?.sections?.get("hot")?.games.orEmpty()
        )
        val slotsGames = HomeCatalogUtils.buildSlotsGames(
            sectionPool,
            activeHome?.sections?.get("slots")?.games.orEmpty(),
            9
        )
        val crashGames = HomeCatalogUtils.buildCrashGames(
            sectionPool,
            activeHome?.sections?.get("crash")?.games.orEmpty(),
            9
        )
        val liveCasinoGames = HomeCatalogUtils.buildLiveCasinoGames(
            sectionPool,
            activeHome?.sections?.get("live")?.games.orEmpty(),
            9
        )
        val fishingGames = HomeCatalogUtils.buildFishingGames(
            sectionPool,
            activeHome?.sections?.get("fishing")?.games.orEmpty(),
            9
        )
        val cardsTableGames = HomeCatalogUtils.buildCardsTableGames(
            sectionPool,
            activeHome?.sections?.get("cards")?.games.orEmpty(),
            9
        )
        val sections = HomeSectionsUiState(
            orderedProviders, hotGames, slotsGames, crashGames, liveCasinoGames, fishingGames, cardsTableGames
        )
        // A second staleness check runs after the section builds, so a superseded run never
        // overwrites sections from a newer run.
        if (mySeq != homeSectionsSeq.get()) return

        // An unfiltered rebuild that came back empty keeps the games already on screen
        val current = _homeSections.value
        val finalSections = if (!isProviderFiltered && !sections.hasAnyGames() && current.hasAnyGames()) {
            // Only the provider list is taken from the new result, and even that falls back to the
            // current providers when it is empty.
            current.copy(orderedProviders = sections.orderedProviders.ifEmpty { current.orderedProviders })
        } else {
            sections
        }
        _homeSections.value = finalSections
        if (prefetchTopVisible) {
            prefetchTopHomeImages(finalSections)
        }
        // This tests the freshly built sections, not finalSections, so kept-over games are never
        // persisted, and provider-filtered views are never persisted either.
        if (!isProviderFiltered && sections.hasAnyGames()) {
            persistHomeSnapshot(sections)
        }
    }

    /**
     * The hash depends on order. It starts at 17, and for each game it multiplies by 31 and adds
     * the id hash plus the image URL hash, with 0 for a null URL. For example, one game whose id
     * hashes to 5 and has no image gives 17*31+5 = 532. Provider codes are then folded in the same
     * way, and Int overflow wraps.
     */
    private fun snapshotKey(s: HomeSectionsUiState): Int {
        var h = 17
        listOf(
            s.hotGames, s.slotsGames, s.crashGames, s.liveCasinoGames, s.fishingGames, s.cardsTableGames
        ).forEach { list ->
            list.forEach { game ->
                h = h * 31 + game.id.hashCode() + (game.rawImageUrl?.hashCode() ?: 0)
            }
        }
        s.orderedProviders.forEach { vendor ->
            h = h * 31 + vendor.code.hashCode()
        }
        return h
    }

    private fun persistHomeSnapshot(s: HomeSectionsUiState) {
        val key = snapshotKey(s)
        // The key is recorded before launching, so a repeat call with the same content is skipped
        // even while the first write is still running.
        if (key == lastSavedSnapshotKey) return
        lastSavedSnapshotKey = key
        // The write runs in viewModelScope and is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch(Dispatchers.IO) {
            catalogCache.saveHomeSnapshot(
                HomeSnapshot(
                    s.orderedProviders,
                    s.hotGames,
                    s.slotsGames,
                    s.crashGames,
                    s.liveCasinoGames,
                    s.fishingGames,
                    s.cardsTableGames
                )
            )
        }
    }
}
