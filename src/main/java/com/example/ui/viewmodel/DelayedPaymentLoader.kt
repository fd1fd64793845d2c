/*
 * After a pause, checks for updates, then loads payment channels, funding requests, turnover
 * status and the ledger in order.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val BACKGROUND_FETCH_DELAY_MS = 450L

internal suspend fun MainViewModel.delayedPaymentLoader(scope: CoroutineScope) {
    delay(BACKGROUND_FETCH_DELAY_MS)
    checkForUpdates(false)
    // Launched in its own coroutine so the support refresh runs alongside the loads that follow
    // instead of holding them up.
    scope.launch { refreshSupportThread(true) }
    loadPaymentChannels()
    loadFundingRequests()
    loadTurnoverStatus()
    loadLedger()
}
