/*
 * Builds a deposit request from the form state and submits it through the view model. On success
 * it stores the returned request and moves to step 5. On any exception it records a message, and
 * in every case it clears the submitting flag.
 */
package com.example.ui.screens.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.model.CreateDepositRequest
import com.example.data.model.FundingRequest
import com.example.data.model.PaymentChannel
import com.example.ui.viewmodel.MainViewModel

internal suspend fun submitDepositRequest(
    viewModel: MainViewModel,
    amountText: MutableState<String>,
    selectedChannel: MutableState<PaymentChannel?>,
    senderNumber: MutableState<String>,
    trxIdText: MutableState<String>,
    createdRequest: MutableState<FundingRequest?>,
    currentStep: MutableIntState,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        // Unparsable or empty text, such as "12,5", becomes 0.0 instead of failing.
        val amt = amountText.value.toDoubleOrNull() ?: 0.0
        // selectedChannel must be non-null. If it is null, the resulting NullPointerException is
        // caught below and reported as the error message.
        val req = CreateDepositRequest(
            amount = amt,
            paymentMethod = selectedChannel.value!!.method,
            accountDetails = senderNumber.value.trim(),
            transactionRef = trxIdText.value.trim(),
            channelType = selectedChannel.value!!.type,
            depositToAccount = selectedChannel.value!!.accountNumber
        )
        createdRequest.value = viewModel.submitDeposit(req)
        currentStep.intValue = 5
    } catch (e: Exception) {
        errorMessage.value = e.localizedMessage ?: "Failed to submit deposit request."
    } finally {
        // Runs after both success and failure, so the submitting flag is never left true.
        isSubmitting.value = false
    }
}
