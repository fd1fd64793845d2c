/*
 * Shows a toast's message as a short snackbar; it suspends until dismissed, so callers need a
 * coroutine.
 */
package com.example.ui.screens.rewards

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.example.ui.viewmodel.ToastMessage

suspend fun showToastSnackbar(toast: ToastMessage, snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = toast.message,
        duration = SnackbarDuration.Short
    )
}
