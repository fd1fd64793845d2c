package com.example.ui.screens.sports

import androidx.compose.runtime.DisposableEffectResult

import com.example.ui.viewmodel.MainViewModel

/**
 * As a DisposableEffect result, it refreshes the balance whenever the effect is disposed or
 * restarted.
 */
class SportsbookBalanceRefresher(private val viewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refreshBalance()
    }
}
