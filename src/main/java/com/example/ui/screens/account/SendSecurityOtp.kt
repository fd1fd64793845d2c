/*
 * Requests a security OTP for the entered phone number. On success it marks the OTP as sent and
 * starts a resend cooldown from the server's value. Failures go to errorMessage, and isSendingOtp
 * is cleared whatever the outcome.
 */
package com.example.ui.screens.account

import com.example.data.api.ApiException

private suspend fun sendSecurityOtp(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    phoneInput: androidx.compose.runtime.MutableState<String>,
    otpSent: androidx.compose.runtime.MutableState<Boolean>,
    cooldownSeconds: androidx.compose.runtime.MutableIntState,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isSendingOtp: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val response = viewModel.sendSecurityOtp(phoneInput.value)
        otpSent.value = true
        // A missing cooldown defaults to 60 seconds, and coerceAtLeast(1) raises zero or negative
        // values to 1: null gives 60, 0 gives 1, and 30 stays 30.
        cooldownSeconds.intValue = (response.cooldownSeconds ?: 60).coerceAtLeast(1)
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        errorMessage.value = exception.localizedMessage
            ?: "\u0993\u099f\u09bf\u09aa\u09bf \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
    } finally {
        // Cleared in finally, so the send control is reset after success and after either caught
        // failure.
        isSendingOtp.value = false
    }
}
