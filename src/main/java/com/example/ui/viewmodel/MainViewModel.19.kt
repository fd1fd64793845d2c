package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.PlayerTargetsData
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds session-aware UI state: login status, toast events and the player targets list, whose
 * loads are filtered, cancellable and may run silently.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repository = WinBateRepository.getInstance(application)
    val sessionManager = SessionManager(application)

    /**
     * Read once from the session when the view model is built, so it does not change later by
     * itself.
     */
    private val _isLoggedIn = MutableStateFlow(sessionManager.isLoggedIn())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * The single extra buffer slot lets emit return without suspending while one toast waits for a
     * slow collector.
     */
    private val _toastEvent = MutableSharedFlow<ToastMessage>(extraBufferCapacity = 1)

    private val _targetsQuickFilter = MutableStateFlow("all")
    private val _playerTargets = MutableStateFlow<PlayerTargetsData?>(null)
    val playerTargets: StateFlow<PlayerTargetsData?> = _playerTargets.asStateFlow()
    private val _isPlayerTargetsLoading = MutableStateFlow(false)
    private val _playerTargetsError = MutableStateFlow<String?>(null)

    fun setLanguage(lang: String) {
        viewModelScope.launch {
            sessionManager.setLanguage(lang)
            // Runs only after the new language has been stored by the session manager.
            filterGames(refresh = false)
        }
    }


    fun showToast(msg: String, isError: Boolean = false) {
        viewModelScope.launch {
            _toastEvent.emit(ToastMessage(text = msg, isError = isError))
        }
    }

    /**
     * Plays a 20 ms one-shot vibration, through the default VibratorManager vibrator on API 31+
     * and the older Vibrator service before that; any exception is swallowed so haptics can never
     * break the caller.
     */
    fun triggerLightHaptic() {
        try {
            val context = getApplication<Application>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(20)
            }
        } catch (_: Exception) {}
    }

    /**
     * Holds the in-flight targets load so that a newer request can cancel it.
     */
    private var playerTargetsJob: Job? = null

    // A silent load keeps the loading flag and error message untouched.
    fun loadPlayerTargets(quickFilter: String = _targetsQuickFilter.value, silent: Boolean = false) {
        // When logged out, data and the loading flag are cleared and the stored filter and error
        // are left as they are.
        if (!sessionManager.isLoggedIn()) {
            _playerTargets.value = null
            _isPlayerTargetsLoading.value = false
            return
        }
        // For example, " Daily " becomes "daily" and a blank filter becomes "all".
        val cleanFilter = quickFilter.trim().lowercase().ifBlank { "all" }
        _targetsQuickFilter.value = cleanFilter
        // Cancelling first keeps an older, slower response from replacing the result of a newer
        // filter.
        playerTargetsJob?.cancel()
        if (!silent) {
            _isPlayerTargetsLoading.value = true
        }
        // The error is cleared on every load, silent or not.
        _playerTargetsError.value = null

        // The fetch runs on the IO dispatcher, and results are written straight into the state
        // flows from there.
        playerTargetsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val targetsData = repository.getPlayerTargets(cleanFilter)
                _playerTargets.value = targetsData
                _playerTargetsError.value = null
            } catch (e: ApiException) {
                if (!silent) _playerTargetsError.value = e.errorMessage
            } catch (e: Exception) {
                // Non-API failures get a fixed fallback message in place of the exception text.
                if (!silent) _playerTargetsError.value = "মিশন ডেটা লোড করা যায়নি। পুনরায় চেষ্টা করুন।"
            } finally {
                // The flag is reset on every outcome, including cancellation and silent loads.
                _isPlayerTargetsLoading.value = false
            }
        }
    }

    fun setTargetsQuickFilter(quickFilter: String) {
        val cleanFilter = quickFilter.trim().lowercase().ifBlank { "all" }
        // Reloads only on a real change or when nothing is loaded yet; for example, " ALL " while
        // "all" data is shown does nothing.
        if (cleanFilter != _targetsQuickFilter.value || _playerTargets.value == null) {
            triggerLightHaptic()
            _targetsQuickFilter.value = cleanFilter
            // A reload over existing data is silent, so the current list stays without a spinner.
            loadPlayerTargets(quickFilter = cleanFilter, silent = _playerTargets.value != null)
        }
    }
}
