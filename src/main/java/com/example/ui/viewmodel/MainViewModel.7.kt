package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CasinoGame
import com.example.data.model.RegisterRequest
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import com.example.util.ValidationUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps login, registration, support-chat and casino-catalog state in private MutableStateFlows.
 * Every casino category, vendor or filter change goes through applyCasinoSelection, which manages
 * the query cache and the single fetch job.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * setCasinoCategory checks this job to skip a repeat request while it is still active. It is
     * cancelled whenever a selection is served from the cache or needs no fetch.
     */
    private var casinoCatalogFetchJob: Job? = null

    private val sessionManager = SessionManager(application)
    val repository = WinBateRepository(sessionManager)

    private val _alreadyLoggedInState = MutableStateFlow(AlreadyLoggedInState(isVisible = false))

    private val _activeRemoteCasinoGames = MutableStateFlow<List<CasinoGame>?>(null)
    /**
     * Keys take the form "category|vendor", both lowercased, so category "Slots" with vendor
     * "JILI" is stored under "slots|jili".
     */
    private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()

    private val _selectedCategory = MutableStateFlow("hot")
    private val _selectedVendor = MutableStateFlow("ALL")
    private val _searchQuery = MutableStateFlow("")

    private val _isCasinoLoading = MutableStateFlow(false)

    private val _supportTicket = MutableStateFlow<SupportTicket?>(null)
    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    private val _supportUnreadCount = MutableStateFlow(0)

    /**
     * Repeats the pending login with forceLogout = true. The state is read before the coroutine
     * launches, so the credentials used are the ones pending at call time.
     */
    fun confirmForceLogin() {
        val st = _alreadyLoggedInState.value
        viewModelScope.launch {
            login(st.pendingIdentifier, st.pendingPass, st.pendingCountry, forceLogout = true)
        }
    }

    fun dismissAlreadyLoggedIn() {
        _alreadyLoggedInState.value = AlreadyLoggedInState(isVisible = false)
    }

    suspend fun register(
        username: String,
        pass: String,
        phone: String?,
        countryCode: String,
        parentId: String?
    ): Result<Unit> {
        return try {
            // A null or blank phone becomes null. For "+880" the number goes through
            // sanitizeBdPhoneNumber; otherwise all non-digits are stripped, e.g. "(555) 12-34"
            // becomes "5551234". A result that is empty after cleaning, such as from "--", also
            // becomes null.
            val cleanPhone = phone?.trim()?.takeIf { it.isNotEmpty() }?.let {
                if (countryCode == "+880") ValidationUtils.sanitizeBdPhoneNumber(it) else it.replace(Regex("[^0-9]"), "")
            }?.takeIf { it.isNotEmpty() }
            val req = RegisterRequest(
                username = username,
                password = pass,
                phoneNumber = cleanPhone,
                countryCode = countryCode,
                parentId = parentId?.takeIf { it.isNotBlank() }
            )
            // If this throws, the catch returns a failure and none of the session steps below run.
            repository.register(req)
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            // Clears support data left from any previous account before the new session's thread
            // loads.
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            startRealtimeAndPolling()
            refreshAllUserData()
            // Launched separately, so register returns without waiting for it. A failure here does
            // not reach the catch or change the result.
            viewModelScope.launch {
                refreshSupportThread(silent = true)
            }
            triggerHaptic()
            showToast("Account created successfully! Welcome to WinBate.")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * All steps run in order in one coroutine: polling and live support stop, support state is
     * cleared, and only then does repository.logout run.
     */
    fun logout() {
        viewModelScope.launch {
            stopRealtimeAndPolling()
            closeLiveSupport()
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            repository.logout()
            showToast("Logged out successfully.")
        }
    }

    /**
     * Returns early only when the same category, ignoring case, is requested while a fetch is
     * still active. Otherwise the selection is reapplied with the current vendor.
     */
    fun setCasinoCategory(cat: String) {
        val cleanCat = cat.trim().ifBlank { "hot" }
        val currentVendor = _selectedVendor.value
        if (cleanCat.equals(_selectedCategory.value, ignoreCase = true) && casinoCatalogFetchJob?.isActive == true) {
            return
        }
        applyCasinoSelection(cleanCat, currentVendor)
    }

    fun setCasinoVendor(vendor: String) {
        val cleanVendor = vendor.trim().ifBlank { "ALL" }
        applyCasinoSelection(_selectedCategory.value, cleanVendor)
    }

    /**
     * Sets both values at once, so only one applyCasinoSelection call runs.
     */
    fun setCasinoFilter(category: String, vendor: String) {
        applyCasinoSelection(category.trim().ifBlank { "hot" }, vendor.trim().ifBlank { "ALL" })
    }

    private fun applyCasinoSelection(category: String, vendor: String) {
        // The category is stored lowercased, but the vendor keeps its case in state and is
        // lowercased only in the cache key.
        val cleanCat = category.trim().lowercase().ifBlank { "hot" }
        val cleanVendor = vendor.trim().ifBlank { "ALL" }
        val isSpecificProvider = !cleanVendor.equals("ALL", ignoreCase = true)
        val isSpecificCategory = cleanCat != "hot" && cleanCat != "all"

        _selectedCategory.value = cleanCat
        _selectedVendor.value = cleanVendor

        // Only provider- or category-specific queries are served from the cache
        val queryKey = "$cleanCat|${cleanVendor.lowercase()}"
        val cached = if (isSpecificProvider || isSpecificCategory) casinoCatalogQueryCache[queryKey] else null
        // A cached empty list counts as a miss and leads to a fresh fetch.
        if (cached != null && cached.isNotEmpty()) {
            casinoCatalogFetchJob?.cancel()
            _activeRemoteCasinoGames.value = cached
            _isCasinoLoading.value = false
            filterGames(prefetchFiltered = true)
            return
        }

        // Clears the previous remote list before either the general path or a fetch.
        _activeRemoteCasinoGames.value = null

        // With category "hot" or "all" and vendor "ALL", nothing is fetched and filterGames runs
        // with prefetch enabled.
        if (!isSpecificProvider && !isSpecificCategory) {
            casinoCatalogFetchJob?.cancel()
            _isCasinoLoading.value = false
            filterGames(prefetchFiltered = true)
            return
        }

        // The loading flag is set and games are filtered without prefetch before the server sync
        // starts.
        _isCasinoLoading.value = true
        filterGames(prefetchFiltered = false)
        syncCasinoCatalogFromServer(cleanCat, cleanVendor)
    }

    /**
     * Stores the search text untrimmed and refilters with default arguments, leaving the remote
     * list and the fetch job untouched.
     */
    fun setCasinoSearch(search: String) {
        _searchQuery.value = search
        filterGames()
    }
}
