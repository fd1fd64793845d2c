/*
 * Tracks which game provider the home screen shows, switching between an "ALL" view and one
 * vendor's home data and game list. selectHomeProvider cancels any earlier load and shows whatever
 * is cached for the vendor right away. It fetches home data and catalog concurrently on the IO
 * dispatcher only when the cache is incomplete or a refresh is forced. Results fill two caches
 * keyed by the lowercased vendor code. They reach the state flows only if that vendor is still
 * selected, after which the home sections are rebuilt.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // === CATALOG ===
    private val _allCatalogGames = MutableStateFlow<List<CasinoGame>>(emptyList())

    // === HOME PROVIDER STATE ===
    internal val _selectedHomeVendor = MutableStateFlow("ALL")
    private val _isHomeProviderLoading = MutableStateFlow(false)
    internal val _homeProviderDirectGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeProviderHomeData = MutableStateFlow<CasinoHomeData?>(null)
    /**
     * Both caches are keyed by the lowercased vendor code, so "ABC" and "abc" share entries; they
     * are written from IO coroutines and read on the calling thread.
     */
    private val providerHomeCache = ConcurrentHashMap<String, CasinoHomeData>()
    private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()
    /**
     * Holds only the latest selection's load; each new selection cancels it.
     */
    private var homeProviderJob: Job? = null

    fun selectHomeProvider(vendorCode: String, forceRefresh: Boolean) {
        // Surrounding whitespace is trimmed and blank input falls back to "ALL", so "  " becomes
        // "ALL" and " abc " becomes "abc".
        val cleanCode = vendorCode.trim().ifBlank { "ALL" }
        
        // Cancelling first keeps a slower earlier load from publishing over the newer selection.
        homeProviderJob?.cancel()
        _selectedHomeVendor.value = cleanCode

        // The check ignores case, so "all" also clears the provider state, and the stored value
        // becomes "ALL".
        if (cleanCode.equals("ALL", ignoreCase = true)) {
            _selectedHomeVendor.value = "ALL"
            _activeProviderHomeData.value = null
            _homeProviderDirectGames.value = emptyList()
            _isHomeProviderLoading.value = false
            rebuildHomeSections(prefetchTopVisible = true)
            return
        }

        val cacheKey = cleanCode.lowercase()
        val cachedHome = if (!forceRefresh) providerHomeCache[cacheKey] else null
        // With forceRefresh both lookups are skipped, so provider data and games stay empty until
        // the fetch returns.
        val cachedCatalog = if (!forceRefresh) providerCatalogCache[cacheKey] else null

        _activeProviderHomeData.value = cachedHome
        _homeProviderDirectGames.value = cachedCatalog ?: emptyList()

        // Check if we have full cache to avoid showing loading spinner
        if (cachedHome != null && !cachedCatalog.isNullOrEmpty() && !forceRefresh) {
            // A full cache means home data plus a non-empty catalog; an empty cached catalog still
            // triggers a fetch.
            _isHomeProviderLoading.value = false
            rebuildHomeSections(prefetchTopVisible = true)
            return
        }

        _isHomeProviderLoading.value = true
        // Prefetch is requested only when some cached data is already on screen.
        rebuildHomeSections(prefetchTopVisible = (cachedHome != null || !cachedCatalog.isNullOrEmpty()))

        homeProviderJob = viewModelScope.launch(Dispatchers.IO) {
            val providerName = resolveVendorDisplayName(cleanCode)
            // Match locally in the background if the cached catalog was empty
            if (cachedCatalog.isNullOrEmpty()) {
                val snapshotForFilter = _allCatalogGames.value
                // This is a child of the IO job, so cancelling homeProviderJob also cancels the
                // local match.
                launch(Dispatchers.Default) {
                    matchCatalogGames(snapshotForFilter, cleanCode)
                }
            }
            try {
                // Load the provider home data and catalog in parallel
                val providerHomeDeferred = async { loadProviderHome(vendorCode = cleanCode, vendorNameFallback = providerName) }
                val providerCatalogDeferred = async { loadProviderCatalog(vendorCode = cleanCode, vendorNameFallback = providerName) }

                val remoteHomeData = providerHomeDeferred.await()
                val remoteCatalog = providerCatalogDeferred.await().resolvedGames

                // A null home or an empty catalog leaves the existing cache entries as they were.
                if (remoteHomeData != null) {
                    providerHomeCache[cacheKey] = remoteHomeData
                    remoteHomeData.sections.values.forEach { registerDynamicGames(it.games) }
                }

                if (remoteCatalog.isNotEmpty()) {
                    providerCatalogCache[cacheKey] = remoteCatalog
                    registerDynamicGames(remoteCatalog)
                }

                // A result for a vendor that is no longer selected still fills the caches but does
                // not touch the visible state.
                if (_selectedHomeVendor.value.equals(cleanCode, ignoreCase = true)) {
                    if (remoteHomeData != null) {
                        _activeProviderHomeData.value = remoteHomeData
                    }

                    // Combine the catalog with the games of every home section, without duplicate ids
                    val directList = buildList {
                        addAll(remoteCatalog)
                        remoteHomeData?.let { data ->
                            data.sections.values.forEach { section -> addAll(section.games) }
                        }
                    }.distinctBy { it.id }
                    
                    // An empty merged list keeps the games already shown instead of clearing them.
                    if (directList.isNotEmpty()) {
                        _homeProviderDirectGames.value = directList
                    }
                    
                    rebuildHomeSectionsNow(prefetchTopVisible = true)
                }
            } catch (e: Exception) {
                // Ignored; the loading flag is reset below
            } finally {
                // The same guard stops an outdated job from hiding the spinner of a newer load.
                if (_selectedHomeVendor.value.equals(cleanCode, ignoreCase = true)) {
                    _isHomeProviderLoading.value = false
                }
            }
        }
    }

}
