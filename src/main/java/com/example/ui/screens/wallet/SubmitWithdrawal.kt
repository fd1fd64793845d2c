/*
 * Builds a withdrawal request from the chosen method and the receiving account, then submits it
 * through the view model. The result is published through createdRequest and isSuccess, and any
 * error through errorMessage.
 */
package com.example.ui.screens.wallet

import androidx.compose.runtime.MutableState
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FundingRequest
import com.example.ui.viewmodel.MainViewModel

suspend fun submitWithdrawal(
    amountValue: Double,
    viewModel: MainViewModel,
    selectedMethod: MutableState<String>,
    receivingAccount: MutableState<String>,
    createdRequest: MutableState<FundingRequest?>,
    isSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        // The first constructor parameter is left at its default value
        val req = CreateWithdrawalRequest(
            amount = amountValue,
            paymentMethod = selectedMethod.value,
            accountDetails = receivingAccount.value.trim()
        )
        // If this call throws, neither createdRequest nor isSuccess is set, so the screen only
        // sees errorMessage.
        val res = viewModel.submitWithdrawal(req)
        createdRequest.value = res
        isSuccess.value = true
    } catch (e: Exception) {
        // Unlike the gateway paths, this fallback is fixed English text with no isBn choice.
        errorMessage.value = e.localizedMessage ?: "Failed to submit withdrawal request."
    } finally {
        isSubmitting.value = false
    }
}
