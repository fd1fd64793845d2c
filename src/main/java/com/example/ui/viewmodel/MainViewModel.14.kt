/*
 * Holds sportsbook, payment and turnover state for the UI as state flows, each filled by a
 * coroutine that calls the shared repository. Load methods launch in viewModelScope, replace their
 * flow's value on success and keep the previous value on failure. The launch methods copy the
 * stored session cookie into the WebView before asking the repository for a launch URL. One
 * SessionManager instance is shared by the repository and every cookie sync, so both use the same
 * stored session.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FundingRequest
import com.example.data.model.PaymentChannel
import com.example.data.model.QuickBetResult
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookEvent
import com.example.data.model.SportsbookProvider
import com.example.data.model.TurnoverStatus
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created once per view model and handed to the repository, so cookie syncs and repository
     * calls read the same session.
     */
    private val sessionManager = SessionManager(application)
    val repository = WinBateRepository(
        apiService = com.example.data.remote.NetworkModule.api,
        sessionManager = sessionManager
    )

    private val _sportsbookProviders = MutableStateFlow<List<SportsbookProvider>>(emptyList())
    val sportsbookProviders: StateFlow<List<SportsbookProvider>> = _sportsbookProviders

    /**
     * Only written here: set before a provider fetch and cleared in the finally block.
     */
    private val _isSportsbookProvidersLoading = MutableStateFlow(false)

    // Sportsbook
    private val _sportsEvents = MutableStateFlow<List<SportsbookEvent>>(emptyList())
    /**
     * Replaced together with the event list from a single sportsbook data response.
     */
    private val _myBets = MutableStateFlow<List<SportsBet>>(emptyList())

    // Payments & Turnover
    private val _paymentChannels = MutableStateFlow<List<PaymentChannel>>(emptyList())
    val paymentChannels: StateFlow<List<PaymentChannel>> = _paymentChannels

    private val _fundingRequests = MutableStateFlow<List<FundingRequest>>(emptyList())
    val fundingRequests: StateFlow<List<FundingRequest>> = _fundingRequests

    private val _turnoverStatus = MutableStateFlow<TurnoverStatus?>(null)
    val turnoverStatus: StateFlow<TurnoverStatus?> = _turnoverStatus

    fun loadSportsbookProviders() {
        viewModelScope.launch(Dispatchers.IO) {
            // Only show the loading state when there is nothing to display yet.
            if (_sportsbookProviders.value.isEmpty()) {
                _isSportsbookProvidersLoading.value = true
            }
            try {
                val catalog = repository.getSportsbookProviders()
                // An empty result is ignored, so the list already shown and the cache keep their
                // previous contents.
                if (catalog.isNotEmpty()) {
                    _sportsbookProviders.value = catalog
                    getCatalogCache().saveSportsbookProviders(catalog)
                    prefetchSportsbookProviderLogos(catalog)
                }
            } catch (_: Exception) {
            } finally {
                // Runs on success, failure and cancellation alike, so the loading flag never stays
                // true after a fetch ends.
                _isSportsbookProvidersLoading.value = false
            }
        }
    }

    suspend fun launchDefaultSportsbook(): String {
        // The cookie is synced first so the page opened from the returned URL carries the current
        // session.
        syncWebViewSessionCookies(sessionManager.getSessionCookie())
        return repository.launchSportsbook()
    }

    suspend fun launchSportsbookProvider(provider: SportsbookProvider): String {
        syncWebViewSessionCookies(sessionManager.getSessionCookie())
        val launchUrl = repository.launchSportsbookProvider(provider)
        // A second sync runs in the background after the URL is obtained; runCatching drops any
        // failure, and the URL is returned without waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { syncWebViewSessionCookies(sessionManager.getSessionCookie()) }
        }
        return launchUrl
    }

    fun loadSportsbookData() {
        viewModelScope.launch {
            try {
                val res = repository.getSportsbookData()
                // Null lists in the response become empty lists rather than leaving the old values
                // in place.
                _sportsEvents.value = res.events ?: emptyList()
                _myBets.value = res.recentBets ?: emptyList()
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    /**
     * Repository exceptions reach the caller, and then no haptic, toast or reload happens.
     */
    suspend fun placeQuickBet(eventId: String, selection: String, stake: Double, odds: Double): QuickBetResult {
        val res = repository.placeQuickBet(eventId, selection, stake, odds)
        triggerHaptic()
        showToast("Bet placed successfully!")
        // Starts a new coroutine without waiting, so the result returns before the bet list is
        // refreshed.
        loadSportsbookData()
        return res
    }

    // Payments
    fun loadPaymentChannels() {
        viewModelScope.launch {
            try {
                val res = repository.getPaymentChannels()
                _paymentChannels.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    fun loadFundingRequests() {
        viewModelScope.launch {
            try {
                val res = repository.getFundingRequests()
                _fundingRequests.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    /**
     * The turnover flow stays null until the first successful load.
     */
    fun loadTurnoverStatus() {
        viewModelScope.launch {
            try {
                val res = repository.getTurnoverStatus()
                _turnoverStatus.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

}
