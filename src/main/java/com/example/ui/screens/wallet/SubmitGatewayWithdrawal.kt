/*
 * Submits a gateway payout through the view model. The response goes into withdrawSuccess, or the
 * error text into withdrawError. isWithdrawLoading is cleared in every case.
 */
package com.example.ui.screens.wallet

import androidx.compose.runtime.MutableState
import com.example.data.model.GatewayPayoutResponse
import com.example.ui.viewmodel.MainViewModel

suspend fun submitGatewayWithdrawal(
    viewModel: MainViewModel,
    payoutAmt: Double,
    cleanPhone: String,
    isBn: Boolean,
    selectedWithdrawMethod: MutableState<GatewayMethod>,
    withdrawAccountName: MutableState<String>,
    withdrawSuccess: MutableState<GatewayPayoutResponse?>,
    withdrawError: MutableState<String?>,
    isWithdrawLoading: MutableState<Boolean>
) {
    try {
        val method = selectedWithdrawMethod.value
        // The account name is trimmed here, but the phone is passed exactly as cleanPhone arrives.
        val res = viewModel.submitGatewayPayout(
            amount = payoutAmt,
            method = method.apiName,
            accountNumber = cleanPhone,
            accountName = withdrawAccountName.value.trim()
        )
        // This line runs only when the payout call returns, so a failure leaves withdrawSuccess as
        // it was.
        withdrawSuccess.value = res
    } catch (e: Exception) {
        withdrawError.value = e.localizedMessage ?: (if (isBn) "উত্তোলন অনুরোধ ব্যর্থ হয়েছে।" else "Withdrawal request failed.")
    } finally {
        isWithdrawLoading.value = false
    }
}
