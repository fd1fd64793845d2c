/*
 * Shows a bottom-sheet bet slip for one selection on one event, takes a stake, shows the payout,
 * and submits the bet through viewModel.placeQuickBet. The odds, stake text, submitting flag,
 * error text and insufficient-funds flag live in remembered state. The stake and payout are worked
 * out again from the text on every recomposition. A press on Place Bet first checks the stake
 * against the wallet, then launches a coroutine that calls the view model. Success dismisses the
 * sheet, while a failure sets the error text and may swap the button for a deposit prompt.
 */
package com.example.ui.screens.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.data.api.ApiException
import com.example.data.model.SportsbookEvent
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.WinBateBorder
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryLight
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.MonoNumberMedium
import com.example.ui.theme.MonoNumberSmall
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils

import kotlinx.coroutines.launch

/**
 * currentOdds starts from initialOdds and nothing here changes it afterwards, so the displayed
 * odds, the payout and the submitted odds all use that one value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickBetDialog(
    event: SportsbookEvent,
    selection: String,
    initialOdds: Double,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onDepositClick: () -> Unit
) {
    // wallet stays null until viewModel.wallet emits a value; while it is null the local balance
    // check is skipped and the currency label falls back to "BDT".
    val wallet by viewModel.wallet.collectAsState()
    // The scope is tied to this composable, so a submit coroutine still running is cancelled if
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    
    var currentOdds by remember { mutableStateOf(initialOdds) }
    // The stake starts at "100", so Place Bet is enabled as soon as the sheet opens, because 100
    // is at least 10.
    var stakeText by remember { mutableStateOf("100") }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // While this is true, the Place Bet button is replaced by the deposit button; any edit in the
    // stake field sets it back to false.
    var showInsufficientFunds by remember { mutableStateOf(false) }

    // Text that does not parse becomes 0.0: both "1.2.3" and "" give 0.0, which keeps Place Bet
    // disabled because it needs a stake of at least 10.
    val stake = stakeText.toDoubleOrNull() ?: 0.0
    // The payout includes the stake itself: a stake of 250 at odds 1.85 gives 462.5.
    val potentialPayout = stake * currentOdds

    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback used after a
    // successful bet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = WinBateSurfaceElevated
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Text(
                text = "Quick Bet Slip",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = WinBateText
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Selection Box Header
            Card(
                colors = CardDefaults.cardColors(containerColor = WinBateSurface),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier
                        .border(width = 1.dp, color = WinBateBorder, shape = RoundedCornerShape(12.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        text = "${event.homeTeam} vs ${event.awayTeam}",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Selection: $selection",
                            style = MaterialTheme.typography.bodyMedium,
                            color = WinBatePrimaryLight
                        )
                        // The odds are rounded to two decimals only for display (1.857 shows as
                        // 1.86), while the unrounded value feeds the payout and the submission.
                        Text(
                            text = "Odds: ${"%.2f".format(currentOdds)}",
                            style = MonoNumberSmall.copy(color = WinBateSuccess, fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }

            // The stake field below keeps only digits and dots, so a pasted "1,000" becomes
            // "1000". Each edit also clears the error and the insufficient-funds flag, which
            // brings Place Bet back.
            Spacer(modifier = Modifier.height(16.dp))

            // Stake Entry Field
            WinBateTextField(
                value = stakeText,
                onValueChange = { 
                    stakeText = it.filter { char -> char.isDigit() || char == '.' }
                    errorMessage = null
                    showInsufficientFunds = false
                },
                label = "Stake Amount (BDT)",
                placeholder = "10 to 100,000",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                testTag = "bet_stake_input"
            )

            // Quick stake presets
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each preset sets the stake text to its own value and clears the error message.
                listOf(50, 100, 500, 1000).forEach { preset ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(WinBateSurface)
                            .border(1.dp, WinBateBorder, RoundedCornerShape(8.dp))
                            .clickable {
                                stakeText = preset.toString()
                                errorMessage = null
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "+$preset",
                            style = MonoNumberSmall.copy(color = WinBateText, fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Payout summary row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(WinBateSurface)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Potential Payout",
                    style = MaterialTheme.typography.bodyMedium,
                    color = WinBateTextMuted
                )
                // The currency comes from the wallet, with "BDT" used while no wallet has loaded.
                Text(
                    text = FormatUtils.formatMoney(potentialPayout, wallet?.currency ?: "BDT"),
                    style = MonoNumberMedium.copy(color = WinBateSuccess)
                )
            }

            // Error Display
            errorMessage?.let { err ->
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = err,
                    color = WinBateDanger,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // This flag is set either by the local balance check or by the server's
            // INSUFFICIENT_FUNDS error code.
            if (showInsufficientFunds) {
                Spacer(modifier = Modifier.height(10.dp))
                // The sheet is dismissed before onDepositClick runs, so it is closed before the
                // deposit flow starts.
                Button(
                    onClick = {
                        onDismiss()
                        onDepositClick()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Go to Wallet & Deposit", fontWeight = FontWeight.Bold)
                }
            } else {
                Spacer(modifier = Modifier.height(20.dp))
                // The button is enabled only for a stake of at least 10, and it shows loading
                // while isSubmitting is true.
                WinBatePrimaryButton(
                    text = "Place Bet",
                    onClick = {
                        if (wallet != null && stake > wallet!!.cashBalance) {
                            // This check runs against cashBalance before any network call. For
                            // example, a stake of 500 with a balance of 300 stops here, and
                            // return@WinBatePrimaryButton leaves only the click lambda.
                            errorMessage = "Insufficient funds in your wallet."
                            showInsufficientFunds = true
                            return@WinBatePrimaryButton
                        }
                        
                        isSubmitting = true
                        errorMessage = null
                        scope.launch {
                            // isSubmitting was set to true before the launch, and the finally
                            // block resets it on success and on every failure path.
                            try {
                                viewModel.placeQuickBet(event.id, selection, stake, currentOdds)
                                // The sheet is dismissed only after placeQuickBet returns without
                                // throwing, so an error keeps the sheet open to show its message.
                                onDismiss()
                            } catch (e: ApiException) {
                                // A funds failure reported by the server leads to the same deposit
                                // prompt as the local check. This covers the cases where the
                                // wallet was null or its balance was stale.
                                if (e.errorCode == "INSUFFICIENT_FUNDS") {
                                    showInsufficientFunds = true
                                    errorMessage = "Insufficient balance. Please deposit funds."
                                } else {
                                    // Other API failures show the server's own message.
                                    errorMessage = e.errorMessage
                                }
                            } catch (e: Exception) {
                                // Any other exception shows its localized message, or generic text
                                // when it has none.
                                errorMessage = e.localizedMessage ?: "Failed to place bet."
                            } finally {
                                isSubmitting = false
                            }
                        }
                    },
                    enabled = stake >= 10.0,
                    isLoading = isSubmitting,
                    testTag = "place_bet_submit"
                )
            }
            // The bottom spacer keeps the last button clear of the sheet's lower edge.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
