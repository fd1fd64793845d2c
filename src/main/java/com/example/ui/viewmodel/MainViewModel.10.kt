/*
 * Holds the casino screen's state in state flows and fills it from three repository loads: the
 * home feed, the active vendor list and the full live lobby. Each source writes vendors into its
 * own pool. mergeVendorPools combines the pools under one lock, so loads that finish in any order
 * on different threads still publish a single union. While casinoCatalogFetchJob is active, the
 * loads skip filtering and leave the casino loading flag to that job. Errors are swallowed, and
 * only the home feed falls back to the lobby when no games are shown yet.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.repository.WinBateRepository
import com.example.util.HomeCatalogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val repository: WinBateRepository = WinBateRepository.getInstance(application)

    private val _isConfigLoading = MutableStateFlow(true)
    /**
     * When this job is active, the other loads skip filterGames and leave _isCasinoLoading set.
     */
    private var casinoCatalogFetchJob: Job? = null
    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeVendors = MutableStateFlow<List<ActiveVendor>>(emptyList())
    private val _isCasinoLoading = MutableStateFlow(false)

    // Guards the three vendor pools below, which are merged into _activeVendors.
    private val vendorLock = Any()
    /**
     * Each pool is replaced as a whole by its own source and is only read or written while holding
     * vendorLock.
     */
    private var configVendorPool: List<ActiveVendor> = emptyList()
    private var apiVendorPool: List<ActiveVendor> = emptyList()
    private var homeVendorPool: List<ActiveVendor> = emptyList()
    fun loadCasinoHomeFeed() {
        viewModelScope.launch {
            // The spinner is shown only on a first load, so a refresh keeps the current game list
            // visible.
            if (_casinoGames.value.isEmpty()) {
                _isCasinoLoading.value = true
            }
            try {
                try {
                    // A null home result falls back only when nothing is shown yet. The
                    // return@launch still runs the outer finally.
                    val home = repository.getCasinoHome() ?: run {
                        if (_casinoGames.value.isEmpty()) loadCasinoLobbyFallback()
                        return@launch
                    }
                    _casinoHomeData.value = home
                    // This child coroutine runs on IO so that prefetching images does not delay
                    // the state updates that follow.
                    launch(Dispatchers.IO) { catalogCache.prefetchHomeImages(home) }
                    if (home.vendors.isNotEmpty()) {
                        // The constructor arguments are positional, so their order must stay code,
                        // name, game count, logo URL.
                        val vendors = home.vendors.map { v ->
                            ActiveVendor(
                                v.code,
                                v.name,
                                v.gameCount,
                                v.logoUrl
                            )
                        }
                        // Only the home pool is replaced, and the API and config pools are kept as
                        // they were.
                        mergeVendorPools(homeVendors = vendors, persist = true)
                        prefetchVendorLogos(_activeVendors.value)
                    }
                    rebuildHomeSections(prefetchTopVisible = true)
                    if (casinoCatalogFetchJob?.isActive != true) {
                        filterGames(prefetchFiltered = false)
                    }
                    _isConfigLoading.value = false
                } catch (_: Exception) {
                    if (_casinoGames.value.isEmpty()) {
                        loadCasinoLobbyFallback()
                    }
                }
            } finally {
                // This runs after the early return and after caught errors too, but it only clears
                // the flag when no catalog job still owns it.
                if (casinoCatalogFetchJob?.isActive != true) {
                    _isCasinoLoading.value = false
                }
            }
        }
    }
    fun loadCasinoVendors() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val vendors = repository.getActiveCasinoVendors()
                if (vendors.isNotEmpty()) {
                    mergeVendorPools(apiVendors = vendors, persist = true)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
            } catch (_: Exception) {
            }
        }
    }

    // Replaces each pool that is given, then publishes the ordered union of all pools
    // and optionally saves it to the catalog cache.
    private fun mergeVendorPools(
        configVendors: List<ActiveVendor>? = null,
        apiVendors: List<ActiveVendor>? = null,
        homeVendors: List<ActiveVendor>? = null,
        persist: Boolean = true
    ) {
        // The union is built inside the lock, in config, API, home order, and passed whole to
        // buildOrderedProviders. Publishing happens outside the lock.
        val merged = synchronized(vendorLock) {
            if (configVendors != null) {
                configVendorPool = configVendors
            }
            if (apiVendors != null) {
                apiVendorPool = apiVendors
            }
            if (homeVendors != null) {
                homeVendorPool = homeVendors
            }
            val combined = buildList(configVendorPool.size + apiVendorPool.size + homeVendorPool.size) {
                addAll(configVendorPool)
                addAll(apiVendorPool)
                addAll(homeVendorPool)
            }
            // If all three pools are empty, nothing is written or saved, so _activeVendors keeps
            // its last non-empty value.
            if (combined.isEmpty()) {
                emptyList()
            } else {
                HomeCatalogUtils.buildOrderedProviders(combined)
            }
        }
        if (merged.isNotEmpty()) {
            _activeVendors.value = merged
            if (persist) {
                // The save runs in its own coroutine, so a slow cache write never holds vendorLock
                // or the caller.
                viewModelScope.launch(Dispatchers.IO) {
                    catalogCache.saveActiveVendors(merged)
                }
            }
        }
    }

    /**
     * A null or empty lobby result, or any error, leaves all state unchanged.
     */
    fun loadFullLobbyCatalog() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val lobbyGames = repository.getCasinoLobbyLive()
                if (!lobbyGames.isNullOrEmpty()) {
                    _fullLobbyGames.value = lobbyGames
                    catalogCache.saveLobbyGames(lobbyGames)
                    rebuildHomeSections(prefetchTopVisible = false)
                    if (casinoCatalogFetchJob?.isActive != true) {
                        filterGames(prefetchFiltered = false)
                    }
                    // The config loading flag is cleared by whichever of this load or the home
                    // feed succeeds first.
                    _isConfigLoading.value = false
                    ensureFeaturedHotGames()
                }
            } catch (_: Exception) {
            }
        }
    }

}
