/*
 * Starts a gateway deposit with the selected method and bonus, reports any failure in depositError
 * and always clears isDepositLoading in the finally block.
 */
package com.example.ui.screens.wallet

import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.MainViewModel
import com.example.util.DepositBonusOffer

suspend fun startGatewayDeposit(
    viewModel: MainViewModel,
    amountNum: Double,
    isBn: Boolean,
    selectedDepositMethod: MutableState<GatewayMethod>,
    selectedBonusOffer: MutableState<DepositBonusOffer?>,
    depositError: MutableState<String?>,
    isDepositLoading: MutableState<Boolean>
) {
    try {
        val method = selectedDepositMethod.value
        val bonus = selectedBonusOffer.value

        // bonus?.id sends null when no offer is selected, and the call's return value is not kept.
        viewModel.initiateGatewayDeposit(
            amount = amountNum,
            method = method.apiName,
            bonusOfferId = bonus?.id
        )
    } catch (e: Exception) {
        // The exception message takes priority, and isBn picks a fallback text only when that
        // message is null.
        depositError.value = e.localizedMessage ?: (if (isBn) "পেমেন্ট গেটওয়ে শুরু করতে ব্যর্থ হয়েছে।" else "Unable to initiate payment gateway.")
    } finally {
        isDepositLoading.value = false
    }
}
