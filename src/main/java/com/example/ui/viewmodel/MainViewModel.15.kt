/*
 * Runs the wallet funding flows for the UI: gateway deposits, gateway payouts, manual deposit
 * requests and the transaction ledger, all through one repository. Checkout is a single nullable
 * URL. A gateway deposit or openCheckoutUrl sets it, and closeCheckout or
 * onDepositCompleteDetected clears it before refreshing data. Each money action gives haptic and
 * sound feedback, shows a toast, then reloads funding, turnover and balance data.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.CreateDepositRequest
import com.example.data.model.FundingRequest
import com.example.data.model.GatewayDepositResponse
import com.example.data.model.GatewayPayoutResponse
import com.example.data.model.LedgerEntry
import com.example.data.repository.WinBateRepository
import com.example.util.SoundFx
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
val repository = WinBateRepository(application)
/**
 * Started eagerly so value is current whenever a toast is built; until the repository emits, it
 * reads "en" and messages stay English.
 */
private val language: StateFlow<String> = repository.language.stateIn(viewModelScope, SharingStarted.Eagerly, "en")

// Ledger / Transaction history state
private val _ledgerEntries = MutableStateFlow<List<LedgerEntry>>(emptyList())

// Gateway checkout state
private val _activeCheckoutUrl = MutableStateFlow<String?>(null)

// Already Logged In Dialog State
private val _alreadyLoggedInState = MutableStateFlow(AlreadyLoggedInState())

private val sfx = SoundFx(application)

fun loadLedger() {
    viewModelScope.launch {
        // With no signed-in user the launch returns and the ledger keeps its current list.
        val u = user.value ?: return@launch
        try {
            val entries = repository.getLedger(u.id)
            _ledgerEntries.value = entries
        } catch (e: Exception) {
            // Keep the existing entries on failure
        }
    }
}

/**
 * Repository errors reach the caller before any haptic or checkout change, so a failed deposit
 * leaves the active checkout as it was.
 */
@Throws(ApiException::class)
suspend fun initiateGatewayDeposit(amount: Double, method: String, bonusOfferId: String? = null): GatewayDepositResponse {
    val res = repository.createGatewayDeposit(amount, method, bonusOfferId)
    triggerLightHaptic()
    
    // If we have a redirect URL, make it the active checkout
    res.redirectUrl?.let { _activeCheckoutUrl.value = it }
    
    return res
}

fun openCheckoutUrl(url: String) {
    _activeCheckoutUrl.value = url
}

/**
 * Passing false only clears the URL, leaving any refresh to the caller.
 */
fun closeCheckout(refreshImmediately: Boolean = true) {
    _activeCheckoutUrl.value = null
    if (refreshImmediately) {
        refreshAllUserData()
    }
}

fun onDepositCompleteDetected() {
    _activeCheckoutUrl.value = null
    triggerHaptic()
    sfx.play(SoundFx.Cue.DEPOSIT)
    
    // Codes such as "bn", "BN" or "bn-BD" all select the Bangla text.
    val isBangla = language.value.lowercase().startsWith("bn")
    val msg = if (isBangla) "\u09a1\u09bf\u09aa\u09cb\u099c\u09bf\u099f \u09b8\u09ab\u09b2 \u09b9\u09df\u09c7\u099b\u09c7! \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 \u0986\u09aa\u09a1\u09c7\u099f \u0995\u09b0\u09be \u09b9\u099a\u09cd\u099b\u09c7..." else "Deposit complete! Updating your wallet balance..."
    showToast(msg, isError = false)
    
    // Refresh the profile and funding data in staggered passes
    viewModelScope.launch {
        // The passes run at once, 1.2 s later and 3 s after detection, so a balance the backend
        // posts late is still picked up; the ledger loads only in the last pass.
        repository.fetchProfile()
        loadTurnoverStatus()
        loadFundingRequests()
        delay(1200)
        repository.fetchProfile()
        loadTurnoverStatus()
        delay(1800)
        repository.fetchProfile()
        loadFundingRequests()
        loadLedger() // Also fetch the ledger transactions
    }
}

@Throws(ApiException::class)
suspend fun submitGatewayPayout(amount: Double, method: String, accountNumber: String, accountName: String?): GatewayPayoutResponse {
    // If this throws, no toast, sound or refresh happens.
    val res = repository.createGatewayPayout(amount, method, accountNumber, accountName)
    triggerHaptic()
    sfx.play(SoundFx.Cue.WITHDRAW)

    // Prefer the gateway's message, else a localized default
    showToast(res.message?.takeIf { it.isNotBlank() } ?: run {
        // A blank gateway message counts as absent, so "" falls through to this default.
        val isBangla = language.value.lowercase().startsWith("bn")
        if (isBangla) "\u0989\u09a4\u09cd\u09a4\u09cb\u09b2\u09a8 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964" else "Withdrawal request accepted!"
    }, isError = false)
    loadFundingRequests()
    loadTurnoverStatus()
    refreshBalance()
    return res
}

@Throws(ApiException::class)
suspend fun submitDeposit(req: CreateDepositRequest): FundingRequest {
    val result = repository.createDepositRequest(req)
    triggerHaptic()
    sfx.play(SoundFx.Cue.DEPOSIT)
    showToast("Deposit request submitted successfully!")
    loadFundingRequests()

    // Simulation: If not using live API, auto-approve after 4 seconds
    if (!repository.isLiveApiActive()) {
        viewModelScope.launch {
            delay(4000)
            repository.simulateDepositApproval(result.id, req.amount)
            triggerHaptic()
            sfx.play(SoundFx.Cue.DEPOSIT)
            // toInt drops the fraction, so a 499.75 deposit shows as ৳499.
            showToast("Deposit of ৳${req.amount.toInt()} approved by agent!", isError = false)
            refreshBalance()
            loadFundingRequests()
            loadLedger() // reflect the deposit entry in the ledger
        }
    }
    return result
}

fun triggerTestAlreadyLoggedIn() {
    // Fills the dialog state with fixed sample values, its timestamp five minutes (300000 ms)
    // before now, so the dialog can appear without a real login conflict.
    _alreadyLoggedInState.value = AlreadyLoggedInState(
        true,
        "This account is currently logged in on another device (IP 192.168.1.105). Do you want to log out the other device and continue signing in here?",
        "192.168.1.105",
        System.currentTimeMillis() - 300000,
        "testuser",
        "test_password",
        "+880"
    )
}

}
