/*
 * When invoked, launches one fixed game through the view model. If that throws, it shows the
 * exception's localized message as a toast, or a fixed fallback text when there is none.
 */
package com.example.ui.screens

import com.example.data.model.CasinoGame
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

internal class LaunchGameAction(
  private val viewModel: MainViewModel,
  private val game: CasinoGame,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      viewModel.launchGame(game)
    } catch (e: Exception) {
      viewModel.showToast(e.localizedMessage ?: "Failed to launch game", true)
    }
  }
}
