/*
 * Shows a toast's message as a short snackbar on the given host state, suspending until that
 * snackbar is dismissed or times out.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.example.ui.viewmodel.ToastMessage

internal class ToastSnackbarHandler(
  private val snackbarHostState: SnackbarHostState,
) : suspend (ToastMessage) -> Unit {
  override suspend fun invoke(toast: ToastMessage) {
    snackbarHostState.showSnackbar(
      message = toast.message,
      duration = SnackbarDuration.Short,
    )
  }
}
