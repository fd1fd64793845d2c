/*
 * Sends the phone number and entered code to viewModel.verifyAndEnable3fa. On success it resets
 * the OTP form to six empty cells, sets the sent flag to false and sets the cooldown to zero.
 * Errors go to errorMessage, and isVerifyingOtp always ends false.
 */
package com.example.ui.screens.account

import com.example.data.api.ApiException

private suspend fun verifyAndEnable3fa(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    phoneInput: androidx.compose.runtime.MutableState<String>,
    enteredCode: String,
    otpDigits: androidx.compose.runtime.MutableState<List<String>>,
    otpSent: androidx.compose.runtime.MutableState<Boolean>,
    cooldownSeconds: androidx.compose.runtime.MutableIntState,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isVerifyingOtp: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The form reset below runs only when this call returns without throwing, so a rejected
        // code leaves the digits in place for correction.
        viewModel.verifyAndEnable3fa(phoneInput.value, enteredCode)
        // Six empty strings, one per OTP cell.
        otpDigits.value = List(6) { "" }
        otpSent.value = false
        cooldownSeconds.intValue = 0
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        // The fallback text covers exceptions that have no localized message.
        errorMessage.value = exception.localizedMessage
            ?: "\u09ad\u09c7\u09b0\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
    } finally {
        isVerifyingOtp.value = false
    }
}
