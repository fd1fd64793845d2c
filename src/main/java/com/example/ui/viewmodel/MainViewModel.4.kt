/*
 * Holds the casino lobby's screen state as state flows and fills them from the repository.
 * bootstrap starts the lobby feed, starts the logged-in and other startup work in child
 * coroutines, and then fetches the app config. That config feeds the vendor pools, the home
 * sections and the maintenance flags, and default preview config is used when the fetch fails.
 * refreshOnPull clears the three in-memory caches and repeats those loads. onCleared releases the
 * sound player and the connectivity callback.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.preview.PreviewData
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import com.example.util.SoundFx
import com.example.util.VersionComparator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Kept so onCleared can unregister the same callback instance; stays null if registration
     * failed or never ran.
     */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    // Repository and Storage
    val sessionManager = SessionManager(application)
    val repository = WinBateRepository(application)

    // App Configuration State
    private val _appConfig = MutableStateFlow<AppConfig?>(null)

    /**
     * Starts true so the first screen shows loading until bootstrap's finally block clears it.
     */
    private val _isConfigLoading = MutableStateFlow(true)
    private val _isRefreshing = MutableStateFlow(false)
    private val _configError = MutableStateFlow<String?>(null)
    private val _isMaintenance = MutableStateFlow(false)
    private val _maintenanceMessage = MutableStateFlow<String?>(null)
    private val _showAgeGate = MutableStateFlow(false)

    // Auth state
    val isLoggedIn: StateFlow<Boolean> = MutableStateFlow(sessionManager.isLoggedIn)

    // Casino home / lobby data
    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    private val _activeVendors = MutableStateFlow<List<ActiveVendor>>(emptyList())
    val activeVendors: StateFlow<List<ActiveVendor>> = _activeVendors.asStateFlow()

    /**
     * "ALL" means no vendor filter; refreshOnPull re-selects the home provider with forceRefresh
     * only when this holds something else.
     */
    internal val _selectedHomeVendor = MutableStateFlow("ALL")

    /** In-memory cache per vendor for casino/lobby home (cleared on pull-refresh). */
    private val providerHomeCache = ConcurrentHashMap<String, CasinoHomeData>()

    /** In-memory cache per provider for casino/games catalog (cleared on pull-refresh). */
    private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()

    /** Memoized server catalog queries (cleared on pull-refresh). */
    private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()

    /**
     * With the defaults "hot" and "ALL", refreshOnPull skips the server catalog sync; changing
     * either one makes refresh re-query the catalog.
     */
    private val _selectedCategory = MutableStateFlow("hot")
    private val _selectedVendor = MutableStateFlow("ALL")
    private val _isOffline = MutableStateFlow(false)

    internal val sfx = SoundFx(application)

    private fun registerConnectivityObserver() {
        try {
            val cm = getApplication<Application>().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE
            ) as? android.net.ConnectivityManager ?: return
            val activeNet = cm.activeNetwork
            val caps = activeNet?.let { cm.getNetworkCapabilities(it) }
            // Counts as offline when there is no active network or its capabilities lack INTERNET,
            // e.g. a connected network without internet capability still reads as offline.
            _isOffline.value = caps == null ||
                    !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Any network becoming available marks the app online, without checking its
                    // capabilities.
                    _isOffline.value = false
                }
                override fun onLost(network: android.net.Network) {
                    // Re-reads the current active network rather than assuming offline, since
                    // another network may still be up after one is lost, e.g. Wi-Fi drops while
                    // mobile data stays.
                    val active = cm.activeNetwork
                    val c = active?.let { cm.getNetworkCapabilities(it) }
                    _isOffline.value = c == null ||
                        !c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            }
            networkCallback = cb
            cm.registerNetworkCallback(
                android.net.NetworkRequest.Builder().build(),
                cb
            )
        } catch (_: Exception) { }
    }

    override fun onCleared() {
        super.onCleared()
        sfx.release()
        try {
            val cm = getApplication<Application>()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as? android.net.ConnectivityManager
            // cm comes from a safe cast and may be null, so both the callback and the manager are
            // null-checked.
            networkCallback?.let { cm?.unregisterNetworkCallback(it) }
        } catch (_: Exception) { }
    }

    fun bootstrap() {
        viewModelScope.launch {
            // On a repeat bootstrap with content already on screen, the loading flag is not raised
            // again, so existing content stays visible while data reloads.
            val hasCachedContent = _appConfig.value != null ||
                _casinoGames.value.isNotEmpty() ||
                _casinoHomeData.value != null
            if (!hasCachedContent) _isConfigLoading.value = true
            _configError.value = null

            // Only ever raises the gate here; hiding it is left to whoever records acceptance.
            if (!sessionManager.isAgeGateAccepted()) {
                _showAgeGate.value = true
            }

            // The casino feed starts loading before the config request.
            loadCasinoHomeFeed()

            // Logged-in extras and the other startup work run in their own coroutines.
            if (sessionManager.isLoggedIn) {
                // Cookies are synced before the logged-in extras start, so any web view in use
                // carries the current session.
                syncWebViewSessionCookies(sessionManager.sessionCookie)
                launch { loadLoggedInExtras() }
            }
            // These children run concurrently with the config fetch below; a failure inside them
            // is not caught by this try block.
            launch { loadBootstrapExtras() }
            launch { loadBootstrapSecondary() }

            try {
                val cfg = repository.getAppConfig()
                _appConfig.value = cfg
                // Warm-up runs on the IO dispatcher with this config, so the vendor and
                // maintenance updates below do not wait for it.
                launch(Dispatchers.IO) { warmUpFromConfig(cfg) }
                val vendors = cfg.providers?.activeVendors.orEmpty()
                // An empty vendor list leaves the previous pools, sections and logos untouched.
                if (vendors.isNotEmpty()) {
                    mergeVendorPools(vendors, merge = true)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
                // Maintenance gate: the server-side flag drives the maintenance screen state.
                cfg.maintenance?.let { m ->
                    if (m.enabled) {
                        // Only turns maintenance on; a config with maintenance disabled does not
                        // clear an earlier true value.
                        _isMaintenance.value = true
                        _maintenanceMessage.value = m.message
                    }
                }
            } catch (e: Exception) {
                // A failed fetch keeps any config already loaded and falls back to preview
                // defaults only when there is none.
                if (_appConfig.value == null) {
                    _appConfig.value = PreviewData.getDefaultConfig()
                }
            } finally {
                _isConfigLoading.value = false
            }
        }
    }

    /** Pull-down refresh: re-fetch config and lobby data in parallel. */
    fun refreshOnPull() {
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Caches are emptied first so the reloads below go to the server instead of
                // returning memoized results.
                providerHomeCache.clear()
                providerCatalogCache.clear()
                casinoCatalogQueryCache.clear()

                // Starts the config request before the lobby reloads so it overlaps them, and it
                // is awaited only after they are issued.
                val cfgDeferred = async { repository.getAppConfig() }
                loadCasinoHomeFeed()
                loadFullLobbyCatalog()
                loadCasinoVendors()
                loadSportsbookProviders()
                if (_selectedHomeVendor.value != "ALL") {
                    selectHomeProvider(_selectedHomeVendor.value, forceRefresh = true)
                }
                if (_selectedVendor.value != "ALL" || _selectedCategory.value != "hot") {
                    syncCasinoCatalogFromServer(_selectedCategory.value, _selectedVendor.value, forceRefresh = true)
                }
                refreshBalance()

                // If the config fetch threw, the exception surfaces here and the empty catch skips
                // the config, vendor and haptic steps. The finally block still clears the
                // refreshing flag.
                val cfg = cfgDeferred.await()
                _appConfig.value = cfg
                launch(Dispatchers.IO) { refreshFromConfig(cfg) }
                cfg.providers?.activeVendors?.takeIf { it.isNotEmpty() }?.let { vendors ->
                    mergeVendorPools(vendors, merge = true)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
                triggerHaptic()
            } catch (_: Exception) {
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    private fun isAppOutdated(minVersion: String): Boolean {
        // Returns true when the built-in version sorts before the server minimum; for example, a
        // minVersion of "3.2.0" gives a negative comparison and so reports the app as outdated.
        return VersionComparator.compareVersions("3.1.0", minVersion) < 0
    }

    // ── Authentication ──

    fun getWebAuthHeaders(): Map<String, String> {
        val token = sessionManager.token
        // A null or blank token yields an empty map, so callers can attach the result
        // unconditionally without sending an empty Bearer header.
        return if (!token.isNullOrBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
    }

}
