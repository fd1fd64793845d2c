/*
 * Sends a password change to the view model using the two field values. On success it shows a
 * toast and calls onDismiss; on failure it writes an error message into the shared state.
 */
package com.example.ui.screens.account

import androidx.compose.runtime.MutableState

import com.example.ui.viewmodel.MainViewModel

internal suspend fun submitChangePassword(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    errorMessage: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        viewModel.changePassword(currentPassword.value, newPassword.value)
        viewModel.showToast("\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u09b9\u09df\u09c7\u099b\u09c7!")
        onDismiss()
    } catch (e: Exception) {
        // Any exception ends up here; its localized message is shown, or a fixed fallback text
        // when that message is null.
        errorMessage.value = e.localizedMessage ?: "\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
    } finally {
        // This runs after both success and failure, so the submitting flag ends false either way.
        isSubmitting.value = false
    }
}
