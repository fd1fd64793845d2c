/*
 * Builds the lobby's game-catalog state and warms Coil's caches for the images the home screen
 * shows first. The lobby fallback fills the full and prioritized game lists. collectUnifiedCatalog
 * merges home-section games, lobby games and hot picks fetched on demand, keyed by id.
 * rebuildHomeSections recomputes sections on the Default dispatcher, cancelling the previous job
 * and handing each run a fresh sequence number. Game-image prefetches are tracked so each new wave
 * disposes the old one, while logo prefetches are never tracked.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Size
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.SportsbookProvider
import com.example.data.repository.WinBateRepository
import com.example.util.GameLaunchUtils
import com.example.util.HomeCatalogUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WinBateRepository(application)
    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())

    /**
     * Gives each rebuild a unique, increasing number, which is passed into the launched
     * computation.
     */
    private val homeSectionsSeq = AtomicLong(0)
    private var homeSectionsJob: Job? = null
    /**
     * The hot-pick fetch adds to this map, and collectUnifiedCatalog reads it, from coroutines on
     * different dispatchers, so it has to be a concurrent map.
     */
    private val dynamicCatalogGames = ConcurrentHashMap<String, CasinoGame>()
    private val _selectedCategory = MutableStateFlow<String?>(null)
    private val _selectedVendor = MutableStateFlow<String?>(null)
    private val _searchQuery = MutableStateFlow<String?>(null)
    /**
     * A plain list, so every access synchronizes on the list itself.
     */
    private val activePrefetchDisposables = mutableListOf<Disposable>()

    private val featuredHotFetchStarted = AtomicBoolean(false)

    private fun ensureFeaturedHotGames() {
        // Only one fetch can run at a time. The flag is reset only when every request came back
        // empty, which allows a retry. After a success, or when nothing was missing, it stays set
        // for this ViewModel's lifetime.
        if (!featuredHotFetchStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            val before = collectUnifiedCatalog()
            // A pick is fetched only if it is marked needsFetch and is absent from the catalog.
            // For example, three such picks with two already present trigger one request.
            val missingPicks = HomeCatalogUtils.HOT_PICKS.filter { pick ->
                pick.needsFetch && HomeCatalogUtils.findHotPick(before, pick) == null
            }
            if (missingPicks.isEmpty()) return@launch
            // Each missing pick is fetched concurrently, and picks that return null are dropped.
            val fetched = missingPicks.map { pick ->
                async { fetchHotPick(pick) }
            }.awaitAll().filterNotNull()
            if (fetched.isEmpty()) {
                featuredHotFetchStarted.set(false)
                return@launch
            }
            // Registers the fetched games before the rebuild so its catalog includes them. Image
            // prefetch is skipped here.
            registerDynamicGames(fetched)
            rebuildHomeSections(prefetchTopVisible = false)
        }
    }

    private suspend fun loadCasinoLobbyFallback() {
        try {
            val lobby = repository.getCasinoLobby(
                category = _selectedCategory.value,
                provider = _selectedVendor.value,
                search = _searchQuery.value
            )
            val fallback = lobby.data.orEmpty()
            // An empty response returns early, keeping the previous lists rather than clearing
            // them.
            if (fallback.isEmpty()) return
            _fullLobbyGames.value = fallback
            // _fullLobbyGames keeps the response order, while the prioritized copy, computed on
            // Default, goes to _casinoGames.
            val prioritized = withContext(Dispatchers.Default) { prioritizeGames(fallback) }
            _casinoGames.value = prioritized
            rebuildHomeSections(prefetchTopVisible = true)
        } catch (e: Exception) {
            // The fallback load is best effort; failures leave the current state untouched.
        }
    }

    private fun cancelActiveImagePrefetches() {
        synchronized(activePrefetchDisposables) {
            // runCatching ensures one failing dispose neither stops the rest nor leaves the list
            // uncleared.
            activePrefetchDisposables.forEach { runCatching { it.dispose() } }
            activePrefetchDisposables.clear()
        }
    }

    private fun prefetchGameImages(games: List<CasinoGame>, limit: Int = 18) {
        // The previous wave is cancelled even when the new list is empty.
        cancelActiveImagePrefetches()
        if (games.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        val created = ArrayList<Disposable>()
        // Duplicate URLs are skipped. limit counts enqueued requests, so games without an image
        // candidate or with a repeated URL use up none of it.
        val seen = HashSet<String>(limit * 2)
        for (g in games) {
            if (created.size >= limit) break
            val url = GameLaunchUtils.buildImageCandidates(g.rawImageUrl).firstOrNull() ?: continue
            if (!seen.add(url)) continue
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(256, 256))
                .precision(Precision.INEXACT)
                .allowRgb565(true)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            created.add(loader.enqueue(request))
        }
        // Requests are collected locally first, so the lock is held only for this append.
        synchronized(activePrefetchDisposables) {
            activePrefetchDisposables.addAll(created)
        }
    }

    private fun prefetchTopHomeImages(sections: HomeSectionsUiState) {
        // At most 9 + 6 + 3 = 18 games, which matches the limit of 18.
        val wave = buildList(24) {
            addAll(sections.hotGames.take(9))
            addAll(sections.slotsGames.take(6))
            addAll(sections.crashGames.take(3))
        }
        if (wave.isNotEmpty()) prefetchGameImages(wave, limit = 18)
    }

    /** Prefetches small vendor logos. */
    private fun prefetchVendorLogos(vendors: List<ActiveVendor>) {
        // These requests are not tracked, so cancelActiveImagePrefetches never disposes them.
        if (vendors.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        // Only the first 12 vendors are considered, and blank URLs still count toward those 12.
        vendors.take(12).forEach { v ->
            val url = v.fullLogoUrl
            if (url.isBlank()) return@forEach
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(160, 160))
                .precision(Precision.INEXACT)
                .allowRgb565(true)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            loader.enqueue(request)
        }
    }

    private fun prefetchSportsbookProviderLogos(providers: List<SportsbookProvider>) {
        if (providers.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        // Same cap of 12 as vendor logos, and these requests are not tracked either.
        providers.take(12).forEach { provider ->
            val url = provider.resolvedLogoUrl
            if (url.isNullOrBlank()) return@forEach
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(220, 80))
                .precision(Precision.INEXACT)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            loader.enqueue(request)
        }
    }

    private fun collectUnifiedCatalog(
        home: CasinoHomeData? = _casinoHomeData.value,
        fullLobby: List<CasinoGame> = _fullLobbyGames.value,
    ): List<CasinoGame> {
        // Insertion order follows the merge order below: home sections, then the full lobby, then
        // dynamic games. The extra 64 slots leave room for home-section games.
        val map = LinkedHashMap<String, CasinoGame>(fullLobby.size + dynamicCatalogGames.size + 64)

        fun upsert(g: CasinoGame) {
            // Games without a cover image are dropped entirely.
            if (!g.hasCoverImage) return
            val existing = map[g.id]
            // The first copy of an id wins, unless it lacks rawImageUrl and the newcomer has one.
            // For example, a home copy with a blank URL is replaced by a lobby copy that has a
            // URL, keeping the home copy's position in the map.
            if (existing != null) {
                if (!existing.rawImageUrl.isNullOrBlank()) return
                if (g.rawImageUrl.isNullOrBlank()) return
            }
            map[g.id] = g
        }

        home?.sections?.values?.forEach { column -> column.games.forEach(::upsert) }
        fullLobby.forEach(::upsert)
        dynamicCatalogGames.values.forEach(::upsert)
        return map.values.toList()
    }

    internal fun rebuildHomeSections(prefetchTopVisible: Boolean = false) {
        // Cancellation is cooperative, so an older computation may still be running. Its smaller
        // sequence number is what distinguishes it from this run.
        homeSectionsJob?.cancel()
        val mySeq = homeSectionsSeq.incrementAndGet()
        homeSectionsJob = viewModelScope.launch(Dispatchers.Default) {
            computeAndApplyHomeSections(mySeq, prefetchTopVisible)
        }
    }

}
