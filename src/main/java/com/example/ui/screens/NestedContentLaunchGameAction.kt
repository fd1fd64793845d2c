/*
 * When invoked, calls the view model's launchGame for the stored game. If an exception is thrown,
 * it shows a toast with that exception's localized message, or a fixed fallback text.
 */
package com.example.ui.screens

import com.example.data.model.CasinoGame
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

internal class NestedContentLaunchGameAction(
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
