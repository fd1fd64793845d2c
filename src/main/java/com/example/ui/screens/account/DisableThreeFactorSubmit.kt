/*
 * Calls viewModel.disable3fa with the entered password and closes the dialog on success. On
 * failure it stores an error message, and it always clears the submitting flag at the end.
 */
package com.example.ui.screens.account

import com.example.data.api.ApiException

private suspend fun disableThreeFactorSubmit(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    onDismiss: () -> Unit,
    password: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isSubmitting: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        viewModel.disable3fa(password.value)
        // Runs only if disable3fa returns without throwing, so a failed attempt keeps the dialog
        // open with its error.
        onDismiss()
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        // localizedMessage can be null, so a fixed fallback string is used instead.
        errorMessage.value = exception.localizedMessage
            ?: "\u09e9FA \u09a8\u09bf\u09b7\u09cd\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
    } finally {
        // finally runs on every path, so the submit control is never left busy.
        isSubmitting.value = false
    }
}
