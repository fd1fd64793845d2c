/*
 * Builds the casino game grid and manages launching and closing a game. filterGames copies the
 * current filter state and source lists on the calling thread, then picks and narrows a game list
 * on a background coroutine and publishes it to _casinoGames. A sequence counter and the stored
 * filterJob make sure only the newest filter run writes its result. launchGame allows one launch
 * at a time through _launchingGameTitle and publishes the URL in _activeGameUrl, which closeGame
 * clears.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.CasinoGame
import com.example.ui.components.syncWebViewSessionCookies
import com.example.util.ProviderUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the filter run in progress so the next filterGames call can cancel it before starting
     * its own.
     */
    private var filterJob: kotlinx.coroutines.Job? = null

    fun filterGames(prefetchFiltered: Boolean = true) {
        if (prefetchFiltered) cancelActiveImagePrefetches()
        filterJob?.cancel()
        // Each call takes a new sequence number; a run whose number no longer matches the counter
        // was replaced by a newer call and must not publish.
        val mySeq = casinoFilterSeq.incrementAndGet()
        // The state flows are read here, before the coroutine starts, so one run works on a single
        // consistent snapshot even if the filters change while it runs.
        val home = _casinoHomeData.value
        val fullLobby = _fullLobbyGames.value
        val remoteScopedGames = _activeRemoteCasinoGames.value
        val currentGames = _casinoGames.value
        val cat = _selectedCategory.value.lowercase()
        val vendor = _selectedVendor.value
        val query = _searchQuery.value.trim().lowercase()
        val hasVendorFilter = vendor != "ALL" && vendor.isNotBlank()
        val hasQueryFilter = query.isNotBlank()

        filterJob = viewModelScope.launch(Dispatchers.Default) {
            val unifiedCatalog = collectUnifiedCatalog(home, fullLobby)
            // Checked after the catalog merge, because cancelling the job does not stop that call
            // from returning a result.
            if (!isActive || mySeq != casinoFilterSeq.get()) {
                return@launch
            }
            // An empty merge result leaves the last known catalog in place rather than erasing it.
            if (unifiedCatalog.isNotEmpty()) {
                _allCatalogGames.value = unifiedCatalog
            }

            val filtered = when {
                // While a remote vendor scope is active, the grid stays scoped to it
                // whatever category is selected; only the search query narrows it.
                !remoteScopedGames.isNullOrEmpty() -> {
                    if (!hasQueryFilter) {
                        remoteScopedGames
                    } else {
                        remoteScopedGames.filter { game ->
                            game.title.lowercase().contains(query) ||
                            game.provider?.lowercase()?.contains(query) == true ||
                            game.vendorCode?.lowercase()?.contains(query) == true
                        }
                    }
                }
                !hasVendorFilter && !hasQueryFilter -> {
                    if (home == null || home.sections.isEmpty()) {
                        if (fullLobby.isNotEmpty()) {
                            if (cat == "hot" || cat == "all") {
                                fullLobby
                            } else {
                                val filteredLobby = fullLobby.filter { it.category?.equals(cat, ignoreCase = true) == true }
                                // If no lobby game has the selected category, the full lobby is
                                // shown instead of an empty grid.
                                if (filteredLobby.isEmpty()) fullLobby else filteredLobby
                            }
                        } else {
                            currentGames
                        }
                    } else {
                        // Section lookup falls back in order: for cat "slots" with no "slots"
                        // section it uses "hot", then the first section; an empty section falls
                        // back to the unified catalog.
                        val selectedSection = home.sections[cat]
                            ?: home.sections["hot"]
                            ?: home.sections.values.firstOrNull()
                        val sectionGames = selectedSection?.games ?: emptyList()
                        sectionGames.ifEmpty { unifiedCatalog }
                    }
                }
                else -> {
                    // A vendor or query filter works on the whole catalog, not just the selected
                    // category's section.
                    val source = if (unifiedCatalog.isNotEmpty()) unifiedCatalog else currentGames

                    source.filter { game ->
                        val matchesVendor = !hasVendorFilter ||
                            ProviderUtils.matchesVendor(game.provider, game.vendorCode, vendor)

                        val matchesQuery = !hasQueryFilter ||
                            game.title.lowercase().contains(query) ||
                            game.provider?.lowercase()?.contains(query) == true ||
                            game.vendorCode?.lowercase()?.contains(query) == true

                        matchesVendor && matchesQuery
                    }
                }
            }
            val prioritized = prioritizeGames(filtered)
            // A second check after prioritizing, so a run replaced during filtering does not
            // overwrite a newer result.
            if (!isActive || mySeq != casinoFilterSeq.get()) {
                return@launch
            }
            _casinoGames.value = prioritized
            if (prefetchFiltered && prioritized.isNotEmpty()) {
                prefetchGameImages(prioritized, 12)
            }
        }
    }

    /**
     * Drops games without a cover image, then moves up to four named games to the front in fixed
     * order. Fortune Gems matches by substring, so the first title containing it is chosen.
     * Example: [Fortune Gems 2, X, Super Ace] gives [Super Ace, Fortune Gems 2, X].
     */
    private fun prioritizeGames(games: List<CasinoGame>): List<CasinoGame> {
        val validGames = games.filter { it.hasCoverImage }
        val superAce = validGames.find { it.title.equals("Super Ace", ignoreCase = true) }
        val wildAce = validGames.find { it.title.equals("Wild Ace", ignoreCase = true) }
        val goldenEmpire = validGames.find { it.title.equals("Golden Empire", ignoreCase = true) }
        val fortuneGems = validGames.find { it.title.contains("Fortune Gems", ignoreCase = true) }

        val priorityGames = listOfNotNull(superAce, wildAce, goldenEmpire, fortuneGems)
        val priorityIds = priorityGames.map { it.id }.toHashSet()
        val remaining = validGames.filter { !priorityIds.contains(it.id) }

        return priorityGames + remaining
    }
    @Throws(ApiException::class)
    suspend fun launchGame(game: CasinoGame): String {
        // Ignore a launch while another one is still in progress.
        if (_launchingGameTitle.value != null) return _activeGameUrl.value ?: ""
        // Cancel background image prefetches while the game page is loading.
        cancelActiveImagePrefetches()
        // The finally block always clears this title, even when the request throws, so a failed
        // launch does not block later ones.
        _launchingGameTitle.value = game.title
        try {
            // Session cookies are copied into the WebView before the launch request, so the game
            // page loads with the same session.
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            val url = repository.launchCasinoGame(
                gameId = game.id,
                vendorCode = game.vendorCode,
                gameCode = game.gameCode,
                provider = game.provider,
                title = game.title
            )
            // Runs in the background so it does not delay publishing the URL.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    trackLaunchedGame(url)
                } catch (_: Exception) { }
            }
            // Reached only when the request succeeds; an ApiException passes to the caller and
            // leaves the active URL unchanged.
            _activeGameUrl.value = url
            return url
        } finally {
            _launchingGameTitle.value = null
        }
    }

    /**
     * Clearing the URL closes the game; the balance is then refreshed because play may have
     * changed it.
     */
    fun closeGame() {
        _activeGameUrl.value = null
        refreshBalance()
        engagement.onGameClosed()
    }
}
