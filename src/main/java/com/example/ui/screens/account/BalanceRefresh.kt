/*
 * Sets the refreshing flag, waits for the view model to refresh the balance, shows a fixed toast,
 * then clears the flag, so the flag stays true across the whole suspend call.
 */
package com.example.ui.screens.account

import androidx.compose.runtime.MutableState

import com.example.ui.viewmodel.MainViewModel

internal suspend fun refreshBalanceWithToast(
    viewModel: MainViewModel,
    isRefreshingBalance: MutableState<Boolean>
) {
    isRefreshingBalance.value = true
    viewModel.refreshBalance()
    viewModel.showToast("\u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 \u0986\u09aa\u09a1\u09c7\u099f \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7!")
    isRefreshingBalance.value = false
}
