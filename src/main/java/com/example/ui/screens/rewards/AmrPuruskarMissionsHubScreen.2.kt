/*
 * Draws the snackbar host and the top bar for the rewards missions hub, both private to this file.
 * The top bar shows a back button, a one-line title with an optional wallet balance beneath it,
 * and a refresh button. Refreshing hands the current quick filter to the view model's
 * refreshMissions. The caller owns the snackbar state, the filter state and the wallet state, and
 * this code only reads them.
 */
package com.example.ui.screens.rewards

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Wallet
import com.example.ui.viewmodel.MainViewModel
import com.example.util.RewardsTargetsParser

// ── Snackbar host ──────────────────────────────────────────────────────────
@Composable
private fun AmrPuruskarMissionsHubSnackbarHost(snackbarHostState: SnackbarHostState) {
    // Every message posted to the caller's SnackbarHostState is drawn with the default Material
    // Snackbar and no custom actions or styling.
    SnackbarHost(snackbarHostState) { data ->
        Snackbar(snackbarData = data)
    }
}

// ── Top bar ────────────────────────────────────────────────────────────────
@Composable
private fun AmrPuruskarMissionsHubTopBar(
    onBack: () -> Unit,
    viewModel: MainViewModel,
    quickFilter: State<String>,
    walletState: State<Wallet?>
) {
    // The background comes before statusBarsPadding, so the dark colour also fills the status-bar
    // area while the buttons and title sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RewardsThemeTokens.backgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp size gives a standard touch target, and the test tag lets UI tests find the
        // button.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(48.dp)
                .testTag("rewards_back_button")
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = RewardsThemeTokens.textWhite
            )
        }
        // weight(1f) gives the title column all the width left between the two fixed 48dp buttons,
        // which keeps the text centred between them.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "আমার পুরস্কার ও মিশন হাব",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = RewardsThemeTokens.textWhite,
                maxLines = 1
            )
            // Reading the state here makes this part recompose when the wallet changes. While it
            // is null, no balance line is shown at all.
            val wallet = walletState.value
            if (wallet != null) {
                // The amount comes from passing cashBalance through
                // RewardsTargetsParser.formatBdtAmount, and the line ends with "BDT".
                Text(
                    text = "\u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f: \u09f3${RewardsTargetsParser.formatBdtAmount(wallet.cashBalance)} BDT",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = RewardsThemeTokens.goldPrimary,
                    modifier = Modifier.testTag("rewards_wallet_balance_text")
                )
            }
        }
        // quickFilter.value is read inside the click lambda, so a refresh uses the filter in
        // effect at the moment of the tap.
        IconButton(
            onClick = { viewModel.refreshMissions(quickFilter.value) },
            modifier = Modifier
                .size(48.dp)
                .testTag("rewards_refresh_button")
        ) {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = RewardsThemeTokens.textWhite
            )
        }
    }
}
