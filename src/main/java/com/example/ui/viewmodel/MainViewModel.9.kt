/*
 * Keeps the casino lobby state for the main screen in state flows: the selected category and
 * vendor, the search query, the server catalogs and a loading flag. syncCasinoCatalogFromServer
 * decides whether a selection needs the server at all. When it does, the method first tries a
 * cache keyed by category and vendor, and otherwise fetches on the IO dispatcher. A fetched result
 * is cached, then published only while the selection and a sequence counter are still unchanged.
 * Favorites change through SessionManager and are then synced to the repository in the background,
 * and home search sends debounced remote queries.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // ── Repository & Remote backend ────────────────────────────────────────
    val repository: WinBateRepository = WinBateRepository.getInstance(application)
    private val sessionManager: SessionManager = SessionManager.getInstance(application)

    /**
     * Only one catalog fetch runs at a time, because each sync call cancels the previous job
     * before starting.
     */
    private var casinoCatalogFetchJob: Job? = null
    private var filterJob: Job? = null

    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeVendors = MutableStateFlow<List<ActiveVendor>>(emptyList())

    private val _isCasinoLoading = MutableStateFlow(false)

    /** Server catalog for the current selection; null when the selection stays local. */
    private val _activeRemoteCasinoGames = MutableStateFlow<List<CasinoGame>?>(emptyList())

    /** Provider grid cache keyed by lowercased vendor code */
    private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()

    /** HOME/lobby server query cache — key = category|vendor */
    private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()

    /** Games with a cover image seen in server responses, keyed by game id */
    private val dynamicCatalogGames = ConcurrentHashMap<String, CasinoGame>()

    // ── Tab selections ─────────────────────────────────────────────────────
    private val _selectedCategory = MutableStateFlow("hot")
    private val _selectedVendor = MutableStateFlow("ALL")
    // ── Search query ────────────────────────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")

    private val _homeSearchRemoteResults = MutableStateFlow<List<CasinoGame>>(emptyList())

    /**
     * Incremented when a fetched catalog starts publishing. _casinoGames is written only if no
     * later increment happened during prioritization, so a slower, older result cannot overwrite a
     * newer one.
     */
    private val casinoFilterSeq = AtomicLong(0)

    private fun syncCasinoCatalogFromServer(
        category: String,
        vendor: String,
        forceRefresh: Boolean
    ) {
        casinoCatalogFetchJob?.cancel()
        // Normalization example: " Slots " becomes "slots" and a blank category becomes "hot". The
        // vendor is only trimmed, keeping its case, and a blank vendor becomes "ALL".
        val cleanCat = category.trim().lowercase().ifBlank { "hot" }
        val cleanVendor = vendor.trim().ifBlank { "ALL" }

        val isSpecificProvider = !cleanVendor.equals("ALL", ignoreCase = true)
        // "hot" and "all" both mean no category filter, so neither is sent to the server.
        val isSpecificCategory = cleanCat != "hot" && cleanCat != "all"

        // Only a specific provider or category hits the server; hot/all with every vendor stays local.
        if (!isSpecificProvider && !isSpecificCategory) {
            // Setting null here, rather than an empty list, marks the selection as served locally.
            _activeRemoteCasinoGames.value = null
            _isCasinoLoading.value = false
            return
        }

        // Example: category "Slots" with vendor "PG" gives the key "slots|pg", so "PG" and "pg"
        // share one entry.
        val queryKey = "$cleanCat|${cleanVendor.lowercase()}"

        if (!forceRefresh) {
            // Only a non-empty cached list counts as a hit; otherwise the code falls through to a
            // network fetch.
            casinoCatalogQueryCache[queryKey]?.takeIf(List<CasinoGame>::isNotEmpty)?.let { cached ->
                _activeRemoteCasinoGames.value = cached
                _isCasinoLoading.value = false
                // A cache hit is handed to filterGames with prefetchFiltered = true instead of
                // being prioritized here.
                filterGames(prefetchFiltered = true)
                return
            }
        }

        _isCasinoLoading.value = true
        // The display name is resolved only for a specific provider and is null otherwise.
        val vendorDisplayName = resolveVendorDisplayName(cleanVendor).takeIf { isSpecificProvider }

        casinoCatalogFetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Category and vendor are passed as null when they are "hot"/"all" or "ALL", so
                // the server receives only real filters.
                val lobby = repository.getCasinoLobby(
                    cleanCat.takeIf { isSpecificCategory },
                    cleanVendor.takeIf { isSpecificProvider },
                    null,
                    vendorDisplayName
                )
                val serverGames = lobby.resolvedGames
                if (serverGames.isNotEmpty()) {
                    casinoCatalogQueryCache[queryKey] = serverGames
                    // A provider-only result also fills providerCatalogCache under the lowercased
                    // vendor code.
                    if (isSpecificProvider && !isSpecificCategory) {
                        providerCatalogCache[cleanVendor.lowercase()] = serverGames
                    }
                    registerDynamicGames(serverGames)
                }

                // User may have switched tabs while we were fetching.
                val stillOnSelection = _selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                // Results are cached even if the user has moved on, but they are published only
                // when still on this selection and non-empty.
                if (!stillOnSelection || serverGames.isEmpty()) return@launch

                // Cancels a pending filter run so it cannot write its list over these server
                // games.
                filterJob?.cancel()
                val mySeq = casinoFilterSeq.incrementAndGet()
                _activeRemoteCasinoGames.value = serverGames

                val query = _searchQuery.value.trim().lowercase()
                // Prioritization runs on the Default dispatcher, using the current search query.
                val prioritized = withContext(Dispatchers.Default) {
                    prioritizeGames(query, serverGames)
                }
                // All three checks must pass, because the selection or the sequence counter may
                // have changed while prioritization ran.
                if (mySeq == casinoFilterSeq.get() &&
                    _selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                ) {
                    _casinoGames.value = prioritized
                    if (prioritized.isNotEmpty()) {
                        // Only the first 12 prioritized games have their images prefetched.
                        prefetchGameImages(prioritized, limit = 12)
                    }
                }
            } catch (e: Exception) {
                // A failed fetch leaves the current lists as they are.
            } finally {
                // The loading flag is cleared only for the current selection, so a newer fetch for
                // a different selection keeps its own spinner.
                if (_selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                ) {
                    _isCasinoLoading.value = false
                }
            }
        }
    }

    /**
     * Matches a vendor by code or name, ignoring case. The name is returned only if it is
     * non-blank and differs from the input: code "pg" with name "PG Soft" gives "PG Soft", while
     * name "PG" gives null.
     */
    private fun resolveVendorDisplayName(vendorCode: String): String? {
        val vendor = _activeVendors.value.firstOrNull {
            it.code.equals(vendorCode, ignoreCase = true) || it.name.equals(vendorCode, ignoreCase = true)
        }
        return vendor?.name?.takeIf { it.isNotBlank() && !it.equals(vendorCode, ignoreCase = true) }
    }

    private fun registerDynamicGames(games: List<CasinoGame>) {
        games.forEach { game ->
            if (game.hasCoverImage) {
                val existing = dynamicCatalogGames[game.id]
                // Keeps the first game seen for each id, replacing it only when the stored one
                // lacks a raw image URL and the new one has one.
                if (existing == null || (existing.rawImageUrl.isNullOrBlank() && !game.rawImageUrl.isNullOrBlank())) {
                    dynamicCatalogGames[game.id] = game
                }
            }
        }
    }

    fun toggleFavoriteGame(game: CasinoGame) {
        triggerLightHaptic()
        // The toggle returns the new state, and the favorite-id snapshot is read after the toggle
        // so the sync sends the updated set.
        val isNowFavorite = sessionManager.toggleFavoriteGame(game.id)
        val snapshot = sessionManager.favoriteGameIds.value
        viewModelScope.launch(Dispatchers.IO) {
            repository.syncFavoriteGame(game.id, isNowFavorite, snapshot)
        }
    }

    fun clearAllFavorites() {
        triggerLightHaptic()
        sessionManager.clearAllFavorites()
    }

    private var homeSearchJob: Job? = null
    fun searchHomeGamesRemote(query: String) {
        homeSearchJob?.cancel()
        val clean = query.trim()
        // Queries shorter than two characters clear the results without a request.
        if (clean.length < 2) {
            _homeSearchRemoteResults.value = emptyList()
            return
        }
        homeSearchJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce so fast typing only sends the last query.
            delay(220L)
            // Because each call cancels the previous job, a job cancelled during the delay never
            // reaches this request, so only the last query is sent.
            val remote = repository.searchCasinoGames(clean)
            _homeSearchRemoteResults.value = remote
        }
    }

}
