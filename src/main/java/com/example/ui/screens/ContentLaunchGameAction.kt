/*
 * When invoked, asks the view model to launch its one game. Any exception becomes a toast with the
 * exception's localized message, or a fixed text when that message is null.
 */
package com.example.ui.screens

import com.example.data.model.CasinoGame
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

internal class ContentLaunchGameAction(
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
