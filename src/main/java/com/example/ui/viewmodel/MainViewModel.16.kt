/*
 * Holds screen state for saved cards and security status, and wraps repository calls for
 * withdrawals, passwords, cards and OTPs. The suspend actions call the repository first and only
 * then give haptic, sound and toast feedback and refresh related data. So a thrown error reaches
 * the caller and skips all of that feedback. The load functions instead run in viewModelScope,
 * publish results into private MutableStateFlows exposed as read-only StateFlows, and handle their
 * own errors.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FundingRequest
import com.example.data.model.SavedCard
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.data.repository.WinBateRepository
import com.example.util.SoundFx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Refers to WinBateRepository directly rather than taking an instance through the constructor.
     */
    val repository = WinBateRepository

    // Sound effects helper
    private val sfx = SoundFx.getInstance(application)

    // Saved Cards state
    private val _savedCards = MutableStateFlow<List<SavedCard>>(emptyList())
    val savedCards: StateFlow<List<SavedCard>> = _savedCards
    private val _isCardsLoading = MutableStateFlow(false)

    // Security state
    private val _securityStatus = MutableStateFlow<SecurityStatus?>(null)
    val securityStatus: StateFlow<SecurityStatus?> = _securityStatus
    private val _isSecurityLoading = MutableStateFlow(false)

    /**
     * Submit a new withdrawal request.
     */
    suspend fun submitWithdrawal(req: CreateWithdrawalRequest): FundingRequest {
        // If createWithdrawalRequest throws, nothing below runs: there is no feedback and no
        // reload of funding requests or balance.
        val created = repository.createWithdrawalRequest(req)
        triggerHaptic()
        sfx.play(SoundFx.Cue.WITHDRAW)
        showToast("Withdrawal request submitted!")
        loadFundingRequests()
        refreshBalance()
        return created
    }

    /**
     * Change account password.
     */
    suspend fun changePassword(current: String, newPass: String) {
        repository.changePassword(current, newPass)
        triggerHaptic()
        showToast("Password updated successfully.")
    }

    // Saved Cards
    fun loadSavedCards() {
        // Returns at once, so callers cannot await the result; the fetch runs in viewModelScope
        // and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _isCardsLoading.value = true
            try {
                _savedCards.value = repository.getSavedCards()
            } catch (e: ApiException) {
                // A 401 is passed over without a toast, while any other ApiException shows its
                // errorMessage; on every failure the card list keeps its previous value.
                if (e.statusCode != 401) {
                    showToast(e.errorMessage, isError = true)
                }
            } catch (e: Exception) {
                // Other failures are ignored silently
            } finally {
                // Runs in finally, so the loading flag is reset after success, failure or
                // cancellation alike.
                _isCardsLoading.value = false
            }
        }
    }

    suspend fun addSavedCard(methodType: String, accountNumber: String, nickname: String) {
        val msg = repository.addSavedCard(methodType, accountNumber, nickname)
        triggerHaptic()
        showToast(msg, false)
        loadSavedCards()
    }

    suspend fun deleteSavedCard(id: String) {
        val msg = repository.deleteSavedCard(id)
        triggerLightHaptic()
        showToast(msg, false)
        // Removes the card locally so the list updates before the reload launched next finishes;
        // for example, deleting id "b" from cards a, b, c shows a, c at once.
        _savedCards.value = _savedCards.value.filter { it.id != id }
        loadSavedCards()
    }

    // Security Status
    fun loadSecurityStatus() {
        viewModelScope.launch {
            _isSecurityLoading.value = true
            try {
                // Uses the same error policy as loadSavedCards, so on failure the status keeps its
                // previous value, which starts as null.
                _securityStatus.value = repository.getSecurityStatus()
            } catch (e: ApiException) {
                if (e.statusCode != 401) {
                    showToast(e.errorMessage, isError = true)
                }
            } catch (e: Exception) {
                // Other failures are ignored silently
            } finally {
                _isSecurityLoading.value = false
            }
        }
    }

    suspend fun sendSecurityOtp(phone: String): SecurityActionResponse {
        val res = repository.sendSecurityOtp(phone)
        triggerLightHaptic()
        val message = res.message
        // Shows a toast only when the server message is non-null and non-blank; the full response
        // is returned either way.
        if (!message.isNullOrBlank()) {
            showToast(message, false)
        }
        return res
    }

}
