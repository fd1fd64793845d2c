/*
 * Backs the app's main screens: it exposes the session's player, handles enabling and disabling
 * three-factor security, and runs the live support chat. Support state is held in private mutable
 * flows. openLiveSupport marks the screen open, fetches the thread once, then starts a loop that
 * re-fetches it silently at a fixed interval. Polling runs only while the support screen is open
 * and the app is in the foreground, and closeLiveSupport cancels it. Each security action calls
 * the repository, updates the cached status, then reloads the status.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.AppConfig
import com.example.data.model.Player
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.util.SupportCatalog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WinBateRepository(application)
    private val sessionManager = SessionManager(application)

    private val _appConfig = MutableStateFlow<AppConfig?>(null)

    /**
     * Shared eagerly and seeded with the cached player, so user.value is usable at once, before
     * the session flow first emits.
     */
    val user: StateFlow<Player?> = sessionManager.playerSnapshotFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = sessionManager.getCachedPlayer()
    )

    private val _securityStatus = MutableStateFlow<SecurityStatus?>(null)

    private val _supportTicket = MutableStateFlow<SupportTicket?>(null)
    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    private val _isSupportLoading = MutableStateFlow(false)
    private val _supportError = MutableStateFlow<String?>(null)
    private val _supportUnreadCount = MutableStateFlow(0)
    private val _supportSelectedCategory = MutableStateFlow(SupportCatalog.DefaultCategoryId)

    /**
     * Polling needs both flags to be true. It is checked before launching and again on every pass.
     * Since this starts false, no polling starts until it is set true.
     */
    private var isAppForeground = false
    private var isSupportScreenOpen = false
    private var supportPollingJob: Job? = null

    /**
     * The follow-up steps run only after the repository call returns; if that call throws, none of
     * them run. Returned data replaces the cached status before the reload.
     */
    suspend fun verifyAndEnable3fa(phone: String, code: String): SecurityActionResponse = repository.verifyAndEnable3fa(phone = phone, code = code).also { response ->
        triggerHaptic()
        response.data?.let { _securityStatus.value = it }
        response.message?.takeIf { it.isNotBlank() }?.let { showToast(it, false) }
        loadSecurityStatus()
    }

    suspend fun disable3fa(password: String): SecurityActionResponse = repository.disable3fa(password = password).also { response ->
        triggerHaptic()
        // Marks the status disabled right away, creating a status if none is cached yet;
        // loadSecurityStatus then replaces it.
        _securityStatus.value = _securityStatus.value?.copy(enabled = false) ?: SecurityStatus(enabled = false)
        response.message?.takeIf { it.isNotBlank() }?.let { showToast(it, false) }
        loadSecurityStatus()
    }

    fun openLiveSupport(initialCategory: String? = null) {
        if (!initialCategory.isNullOrBlank()) {
            _supportSelectedCategory.value = initialCategory
        }
        isSupportScreenOpen = true
        // The user is now viewing the thread, so the unread count is cleared, and refreshes keep
        // it at zero while the screen stays open.
        _supportUnreadCount.value = 0
        viewModelScope.launch {
            refreshSupportThread(silent = false)
            startSupportPolling()
        }
    }

    fun closeLiveSupport() {
        isSupportScreenOpen = false
        // The loop also rechecks isSupportScreenOpen, so a wake-up already in progress skips its
        // refresh.
        supportPollingJob?.cancel()
        supportPollingJob = null
    }

    fun setSupportCategory(categoryId: String) {
        _supportSelectedCategory.value = categoryId
    }

    fun saveGuestSupportPhone(phone: String) {
        sessionManager.saveGuestSupportPhone(phone)
    }

    fun getSupportIdentityLabel(): String {
        val loggedInUsername = user.value?.username
        if (!loggedInUsername.isNullOrBlank()) return loggedInUsername
        val guestId = sessionManager.getOrCreateGuestSupportId()
        return SupportCatalog.guestDisplayName(guestId)
    }

    /**
     * Background polls pass silent so they never show the spinner or set an error. A successful
     * poll still clears any earlier error. The spinner shows only when no messages are held yet.
     */
    suspend fun refreshSupportThread(silent: Boolean = false) {
        if (!silent && _supportMessages.value.isEmpty()) {
            _isSupportLoading.value = true
        }
        try {
            val thread = repository.getSupportThread()
            _supportTicket.value = thread.ticket
            // Locally added messages are merged with the server list rather than overwritten by
            // it.
            _supportMessages.value = SupportCatalog.mergeOptimisticAndServerMessages(
                optimistic = _supportMessages.value,
                serverMessages = thread.messages,
            )
            _supportUnreadCount.value = if (isSupportScreenOpen) 0 else SupportCatalog.computeUnreadCount(thread)
            _supportError.value = null
        } catch (e: ApiException) {
            if (!silent) {
                _supportError.value = e.errorMessage
            }
        } catch (e: Exception) {
            if (!silent) {
                _supportError.value = "Unable to connect to 24/7 Support right now."
            }
        } finally {
            if (!silent) {
                _isSupportLoading.value = false
            }
        }
    }

    private fun startSupportPolling() {
        // Cancelling first ensures only one poller runs, even if support is opened twice.
        supportPollingJob?.cancel()
        if (!isSupportScreenOpen || !isAppForeground) return
        // The configured interval is floored at 1500 ms (1000 becomes 1500, 5000 stays 5000). If
        // no config value is set, 2800 ms is used.
        val interval = _appConfig.value?.support?.pollIntervalMs?.coerceAtLeast(1500L) ?: 2800L
        supportPollingJob = viewModelScope.launch {
            while (isActive && isSupportScreenOpen && isAppForeground) {
                // Waits before the first refresh, because openLiveSupport has just fetched the
                // thread.
                delay(interval)
                // The screen may have closed or the app gone to background while waiting
                if (isSupportScreenOpen && isAppForeground) {
                    refreshSupportThread(silent = true)
                }
            }
        }
    }
}
