/*
 * Holds the session, repository and realtime service for the app's main screens, and ties their
 * work to whether the app is in the foreground. setAppForeground is the switch. On resume with a
 * session it resyncs WebView cookies, starts the realtime service with a four-second profile poll
 * and refreshes support data; on leaving the foreground it cancels both polling jobs. login builds
 * the request and, on success, resets the prompt and support state before taking that same
 * realtime and polling path. On a 409 "already logged in" reply it instead stores the attempt for
 * the prompt. The lateinit fields must be assigned before any of these calls, or access throws.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.LoginRequest
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var sessionManager: SessionManager
        private set
    lateinit var repository: WinBateRepository
        private set
    private lateinit var realtimeService: RealtimeEventsService

    // Reactive auth flow
    lateinit var isLoggedIn: StateFlow<Boolean>
        private set

    // Already-logged-in prompt state
    private lateinit var _alreadyLoggedInState: MutableStateFlow<AlreadyLoggedInState>

    // Background / Foreground States
    private var isAppForeground = false
    /**
     * Chooses whether a resume starts continuous support polling or makes one silent support
     * refresh.
     */
    private var isSupportScreenOpen = false

    private var balancePollingJob: Job? = null
    private var supportPollingJob: Job? = null

    private lateinit var _supportTicket: MutableStateFlow<SupportTicket?>
    private lateinit var _supportMessages: MutableStateFlow<List<SupportMessage>>
    private lateinit var _supportUnreadCount: MutableStateFlow<Int>

    /**
     * Called when the app moves to or from the foreground
     */
    fun setAppForeground(foreground: Boolean) {
        isAppForeground = foreground
        if (foreground) {
            // Resume websocket and polling jobs
            if (sessionManager.isLoggedIn()) {
                syncWebViewSessionCookies(sessionManager.getSessionCookie())
                startRealtimeAndPolling()
                refreshBalance()
            }
            onResumeCheckPendingInstall()
            checkForUpdates(false)
            
            if (isSupportScreenOpen) {
                startSupportPolling()
            } else {
                viewModelScope.launch { refreshSupportThread(silent = true) }
            }
        } else {
            // Stop polling while in the background
            balancePollingJob?.cancel()
            // Nulling the references after cancelling leaves no stale job handle behind for the
            // next start call.
            balancePollingJob = null
            supportPollingJob?.cancel()
            supportPollingJob = null
        }
    }

    fun startRealtimeAndPolling() {
        realtimeService.start()
        startBalancePolling()
    }

    fun stopRealtimeAndPolling() {
        realtimeService.stop()
        balancePollingJob?.cancel()
    }

    private fun startBalancePolling() {
        // Cancelling the earlier job first keeps at most one poll loop running, since
        // startRealtimeAndPolling runs from both login and resume.
        balancePollingJob?.cancel()
        
        // Foreground gating: Only poll if the app is active
        if (!isAppForeground) {
            return
        }

        balancePollingJob = viewModelScope.launch {
            // The loop checks isAppForeground again each round, so it ends within one delay after
            // a move to the background. Without a session it keeps looping but skips the fetch.
            while (isActive && isAppForeground) {
                if (sessionManager.isLoggedIn()) {
                    // Failures are swallowed so one bad request does not end the loop; the next
                    // attempt comes 4000 ms later.
                    try {
                        repository.fetchProfile()
                    } catch (e: Exception) {
                        // Ignore polling errors silently
                    }
                }
                delay(4000) // 4 seconds polling
            }
        }
    }

    /**
     * Force refresh balance and info from server
     */
    fun refreshBalance() {
        // Runs once in viewModelScope; the fetch is skipped when no session is held.
        viewModelScope.launch {
            if (sessionManager.isLoggedIn()) {
                repository.fetchProfile()
            }
        }
    }

    /**
     * Refresh all active tabs data: profile, funding, turnover, history and targets
     */
    fun refreshAllUserData() {
        viewModelScope.launch {
            // Nothing loads when no user is held. Otherwise the profile is fetched first and the
            // other loads run one after another in this coroutine.
            if (user.value == null) return@launch
            repository.fetchProfile()
            loadFundingRequests()
            loadTurnoverStatus()
            loadLedger()
            loadPlayerTargets(isSilent = true)
        }
    }

    /**
     * Login action
     */
    suspend fun login(identifier: String, pass: String, countryCode: String, forceLogout: Boolean = true): Result<Unit> {
        return try {
            // The trimmed identifier fills all three identifier positions of LoginRequest.
            val cleanId = identifier.trim()
            val req = LoginRequest(
                cleanId,
                cleanId,
                cleanId,
                pass,
                countryCode,
                forceLogout
            )
            repository.login(req)
            // After successful login, reset login and support state and start polling
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            // Support state is cleared before the new session's data loads, so the previous
            // session's ticket, messages and unread count are not kept.
            _alreadyLoggedInState.value = AlreadyLoggedInState(false)
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            startRealtimeAndPolling()
            refreshAllUserData()
            viewModelScope.launch { refreshSupportThread(silent = true) }
            viewModelScope.launch { repository.fetchRemoteFavorites() }
            triggerHaptic()
            showToast("Welcome back!")
            Result.success(Unit)
        } catch (e: ApiException) {
            // Only a 409 on an attempt made without forceLogout fills the prompt state, and only
            // if it carries the ALREADY_LOGGED_IN code or a message containing "another device" in
            // any case. The untrimmed identifier, password and country code are stored with it.
            // For example, a 409 with forceLogout = true skips this and just returns a failure.
            if (e.statusCode == 409 && !forceLogout && (e.errorCode == "ALREADY_LOGGED_IN" || e.errorMessage.contains("another device", ignoreCase = true))) {
                // Remember the pending login for the already-logged-in prompt
                _alreadyLoggedInState.value = AlreadyLoggedInState(
                    true,
                    e.errorMessage,
                    e.activeDeviceIp,
                    e.activeDeviceLastActive,
                    identifier,
                    pass,
                    countryCode
                )
            }
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception is also returned as Result.failure rather than thrown to the
            // caller.
            Result.failure(e)
        }
    }

}
