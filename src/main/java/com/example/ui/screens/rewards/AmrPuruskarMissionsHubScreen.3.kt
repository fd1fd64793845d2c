/*
 * Renders the rewards missions hub as a pull-to-refresh list with a lifetime earnings card, a
 * five-shortcut grid and a trailing spacer. Pulling to refresh reloads player targets through the
 * view model, using the quick filter value current at that moment. Tapping a shortcut triggers a
 * light haptic, then either stores the chosen module in the caller's shared sheet state or calls
 * the referral callback. The caller owns all the state passed in, and this code only reads it,
 * except for the sheet state it writes.
 */
package com.example.ui.screens.rewards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.RewardsReadyCounts
import com.example.ui.viewmodel.MainViewModel

// Missions hub content: the pull-to-refresh wrapper, the scrolling list of its
// items and the shortcut handling.
@Composable
private fun MissionsHubContent(
    viewModel: MainViewModel,
    quickFilter: State<String>,
    isLoading: State<Boolean>,
    targetsData: State<PlayerTargetsData?>,
    vipLevel: Int,
    totalEarned: Double,
    readyCounts: RewardsReadyCounts,
    onOpenReferral: () -> Unit,
    activeShortcutSheet: MutableState<ShortcutModule?>,
    innerPadding: PaddingValues
) {
    // The refresh indicator only shows while reloading data that is already on screen.
    val isRefreshing = isLoading.value && targetsData.value != null
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.loadPlayerTargets(quickFilter.value, false) },
        modifier = Modifier.fillMaxSize().padding(innerPadding)
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("rewards_missions_scroll_list"),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Fixed keys let the lazy list keep each item's state across recompositions.
            item(key = "lifetime_card") {
                LifetimeTotalEarnedCard(vipLevel = vipLevel, totalEarned = totalEarned)
            }

            item(key = "top_shortcuts_grid_5") {
                TopShortcutsGrid5(
                    readyCounts = readyCounts,
                    onShortcutClick = { module ->
                        viewModel.triggerLightHaptic()
                        when (module) {
                            ShortcutModule.MISSIONS, ShortcutModule.SIGN_IN, ShortcutModule.REBATE, ShortcutModule.VIP -> {
                                // Writing this shared state is the only effect here, and the
                                // caller decides how to show the sheet.
                                activeShortcutSheet.value = module
                            }
                            // Invite is the one shortcut that leaves the hub through the callback
                            // instead of opening a sheet.
                            ShortcutModule.INVITE -> onOpenReferral()
                        }
                    }
                )
            }

            item(key = "bottom_nav_spacer") {
                // Adds 40dp on top of the list's 28dp bottom content padding, so the last card can
                // scroll clear of the bottom edge.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}
