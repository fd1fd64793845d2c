/*
 * Shows a bottom sheet where the user asks to withdraw cash from their wallet, built from wallet,
 * user, turnover and saved-card state that it collects from the view model. When the sheet opens
 * it asks the view model to load turnover status, payment channels and saved cards. While the
 * turnover rule is on and not yet met, a lock card replaces the form and points the user to the
 * games. Otherwise the user picks a method, an account and an amount, which are checked locally
 * before submitWithdrawal (an agent request) or submitGatewayWithdrawal (an instant payout) runs
 * in a coroutine. A successful call switches local state to a
 * confirmation view, and closing the sheet is always left to the caller's onDismiss.
 */
package com.example.ui.screens.wallet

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.model.FundingRequest
import com.example.data.model.GatewayPayoutResponse
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.MonoNumberSmall
import com.example.ui.theme.WinBateBorder
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimaryLight
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateWarning
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import com.example.util.ValidationUtils

import kotlinx.coroutines.launch

/**
 * The sheet API is experimental in Material3, hence the opt-in. Both exits, closing and going to
 * the casino, are callbacks, so the caller decides what happens after this sheet is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onNavigateToCasino: () -> Unit
) {
    // Each collected flow recomposes the sheet when the view model emits, so balances and lock
    // state follow the loads started below.
    val wallet by viewModel.wallet.collectAsState()
    val user by viewModel.user.collectAsState()
    val turnoverStatus by viewModel.turnoverStatus.collectAsState()
    val savedCards by viewModel.savedCards.collectAsState()
    val channels by viewModel.paymentChannels.collectAsState()
    val currentLang by viewModel.language.collectAsState()
    // Only the lowercase "bn" prefix is checked, so any language tag that starts with it, in any
    // case, sets isBn.
    val lang = currentLang.lowercase()
    val isBn = lang.startsWith("bn")

    // This scope is tied to this composable, so a submission still in flight is cancelled if the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Form fields
    val selectedMethodState = remember { mutableStateOf("bKash") }
    var selectedMethod by selectedMethodState
    // remember keeps the first value, so this takes the user's phone only if it is known at first
    // composition, else an empty string; later user updates do not overwrite what is typed.
    val receivingAccountState = remember { mutableStateOf(user?.phone ?: "") }
    var receivingAccount by receivingAccountState
    var amountText by remember { mutableStateOf("") }
    // isSubmitting drives the button's loading state, and isSuccess picks between the form and the
    // confirmation view.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val isSuccessState = remember { mutableStateOf(false) }
    var isSuccess by isSuccessState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Holds the server's returned request so the confirmation can show the amount it actually
    // recorded.
    val createdRequestState = remember { mutableStateOf<FundingRequest?>(null) }
    val createdRequest by createdRequestState
    // An instant payout goes through the payment gateway instead of a request to the agent.
    var instantPayout by remember { mutableStateOf(false) }
    val selectedWithdrawMethod = remember { mutableStateOf(GatewayMethod.BKASH) }
    val withdrawAccountName = remember { mutableStateOf(user?.name ?: "") }
    val withdrawSuccess = remember { mutableStateOf<GatewayPayoutResponse?>(null) }

    // Available cash balance
    val availableBalance = wallet?.cashBalance ?: 0.0
    // Any text that does not parse, such as an empty field or "12.5.3", becomes 0.0, which keeps
    // the submit button disabled.
    val numericAmount = amountText.toDoubleOrNull() ?: 0.0

    // Load turnover status, payment channels and saved cards when the dialog opens
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the sheet enters composition, not on every
        // recomposition.
        viewModel.loadTurnoverStatus()
        viewModel.loadPaymentChannels()
        viewModel.loadSavedCards()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = WinBateSurfaceElevated
    ) {
        // The column scrolls so the form and keyboard fit on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The whole body switches on isSuccess; once true, the form is never shown again until
            // the sheet is rebuilt.
            if (!isSuccess) {
                Text(
                    text = "Withdraw Funds",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = WinBateText
                )
                Spacer(modifier = Modifier.height(14.dp))

                // Verify Turnover Lock status
                if (turnoverStatus?.ruleEnabled == true && !turnoverStatus!!.isUnlocked) {
                    // The lock view appears only when ruleEnabled is true and isUnlocked is false;
                    // a null status, or a disabled rule, falls through to the form.
                    com.example.ui.components.TurnoverCard(
                        status = turnoverStatus!!,
                        onPlayGamesClick = {
                            onDismiss()
                            onNavigateToCasino()
                        }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Withdrawals are locked until the deposit turnover wagering requirement is completed.",
                        style = MaterialTheme.typography.bodySmall,
                        color = WinBateWarning
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Like the card's own action, this dismisses the sheet first and then
                    // navigates, so the sheet is not left open over the games screen.
                    WinBatePrimaryButton(
                        text = "Play Games Now",
                        onClick = {
                            onDismiss()
                            onNavigateToCasino()
                        }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                } else {
                    // Unlocked Form View

                    // 1. SAVED ACCOUNT QUICK SELECT PICKER
                    if (savedCards.isNotEmpty()) {
                        // The picker is shown only when saved cards exist; picking one fills the
                        // account field and moves the method tab to match.
                        com.example.ui.components.SavedCardQuickPicker(
                            cards = savedCards,
                            activeAccountNumber = receivingAccount,
                            activeMethod = selectedMethod,
                            isBn = isBn,
                            onCardSelected = { card ->
                                viewModel.triggerLightHaptic()
                                receivingAccount = ValidationUtils.sanitizeBdPhoneNumber(card.accountNumber).take(11)
                                val methodLow = card.method.trim().lowercase()
                                selectedMethod = when (methodLow) {
                                    "nagad" -> "Nagad"
                                    "rocket" -> "Rocket"
                                    else -> "bKash"
                                }
                                errorMessage = null
                            }
                        )
                        // Spacing is emitted only alongside the picker, so no gap is left when
                        // there are no saved cards.
                        Spacer(modifier = Modifier.height(14.dp))
                    }

                    // 2. RECEIVING METHOD ICON TABS
                    Text(
                        text = "Receiving Method",
                        style = MaterialTheme.typography.labelMedium,
                        color = WinBateTextMuted
                    )
                    Spacer(modifier = Modifier.height(8.dp))

                    // The order of this list decides which methods get tabs below.
                    val methods = listOf("bKash", "Nagad", "Rocket", "Upay", "Bank Wire", "USDT")

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only the first three entries are drawn as tabs.
                        val activeChunk = methods.take(3)
                        activeChunk.forEach { method ->
                            val isSelected = selectedMethod == method
                            // The match is case-insensitive, and any method without its own
                            // drawable gets the generic bank logo.
                            val iconRes = when (method.lowercase()) {
                                "bkash" -> R.drawable.ic_bkash_official
                                "nagad" -> R.drawable.ic_nagad_official
                                "rocket" -> R.drawable.ic_rocket_official
                                else -> R.drawable.ic_bank_logo
                            }
                            // weight(1f) gives each tab an equal share of the row; the selected
                            // tab gets a dark fill and an amber border.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isSelected) Color(0xFF142247) else WinBateSurface)
                                    .border(
                                        width = 1.5.dp,
                                        color = if (isSelected) Color(0xFFFFAA00) else WinBateBorder,
                                        shape = RoundedCornerShape(10.dp)
                                    )
                                    .clickable { selectedMethod = method }
                                    .padding(horizontal = 4.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    // The method name doubles as the content description, so
                                    // screen readers announce the label.
                                    androidx.compose.foundation.Image(
                                        painter = painterResource(id = iconRes),
                                        contentDescription = method,
                                        modifier = Modifier.size(24.dp)
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text(
                                        text = method,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = if (isSelected) Color(0xFFFFAA00) else WinBateText,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = !instantPayout, onClick = { instantPayout = false }, label = { Text("Agent request") })
                        FilterChip(selected = instantPayout, onClick = { instantPayout = true }, label = { Text("Instant payout") })
                    }

                    // The account field clears any error on every edit, so a stale message never
                    // sits beside changed input.
                    Spacer(modifier = Modifier.height(14.dp))

                    // Account / Wallet Number
                    WinBateTextField(
                        value = receivingAccount,
                        onValueChange = {
                            receivingAccount = it
                            errorMessage = null
                        },
                        label = "Receiving Account / Wallet Number",
                        placeholder = "e.g. 01712345678",
                        leadingIcon = Icons.Default.PhoneIphone,
                        testTag = "withdraw_account_input"
                    )
                    if (instantPayout) {
                        Spacer(modifier = Modifier.height(10.dp))
                        WinBateTextField(
                            value = withdrawAccountName.value,
                            onValueChange = { withdrawAccountName.value = it },
                            label = "Account Holder Name"
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Amount selection
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The label and the MAX action share one row, pushed to opposite ends.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // When the wallet or its currency is not loaded yet, the balance reads
                            // as 0.0 in BDT.
                            Text(
                                text = "Amount (Available: ${FormatUtils.formatMoney(availableBalance, wallet?.currency ?: "BDT")})",
                                style = MaterialTheme.typography.labelMedium,
                                color = WinBateTextMuted
                            )
                            Text(
                                text = "MAX",
                                style = MonoNumberSmall.copy(
                                    color = WinBatePrimaryLight,
                                    fontWeight = FontWeight.Bold
                                ),
                                modifier = Modifier.clickable {
                                    // toInt truncates toward zero, so a balance of 1234.75 fills
                                    // "1234", which always passes the balance check.
                                    amountText = availableBalance.toInt().toString()
                                    errorMessage = null
                                }
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        // Only digits and dots survive the filter, so "1,500 tk" becomes "1500";
                        // several dots can remain and then parse to 0.0.
                        WinBateTextField(
                            value = amountText,
                            onValueChange = {
                                amountText = it.filter { c -> c.isDigit() || c == '.' }
                                errorMessage = null
                            },
                            label = "",
                            placeholder = "Enter amount to withdraw",
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            testTag = "withdraw_amount_input"
                        )
                    }

                    // Error Container
                    errorMessage?.let { err ->
                        Spacer(modifier = Modifier.height(10.dp))
                        // Errors come from the local checks below or from the message of an
                        // exception thrown by the withdrawal call.
                        Text(text = err, style = MaterialTheme.typography.bodySmall, color = WinBateDanger)
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                    // enabled uses the same three checks as onClick, so the branches below act as
                    // a second guard. For example, with 500.0 available, "600" is rejected by the
                    // balance check while "500" passes.
                    WinBatePrimaryButton(
                        text = "Submit Withdrawal",
                        onClick = {
                            if (numericAmount <= 0) {
                                // Checks run in this order and only the first failure is shown.
                                errorMessage = "Please enter a valid amount."
                            } else if (numericAmount > availableBalance) {
                                errorMessage = "Amount exceeds your available cash balance."
                            } else if (receivingAccount.isBlank()) {
                                errorMessage = "Please enter your receiving account."
                            } else {
                                // Loading is set before the coroutine starts, so the button shows
                                // progress at once.
                                isSubmitting = true
                                errorMessage = null
                                scope.launch {
                                    if (instantPayout) {
                                        selectedWithdrawMethod.value = GatewayMethod.entries.first { it.label == selectedMethod }
                                        submitGatewayWithdrawal(
                                            viewModel, numericAmount, ValidationUtils.sanitizeBdPhoneNumber(receivingAccount), isBn,
                                            selectedWithdrawMethod, withdrawAccountName, withdrawSuccess, errorMessageState, isSubmittingState
                                        )
                                        isSuccess = withdrawSuccess.value != null
                                    } else {
                                        submitWithdrawal(
                                            numericAmount, viewModel, selectedMethodState, receivingAccountState,
                                            createdRequestState, isSuccessState, errorMessageState, isSubmittingState
                                        )
                                    }
                                }
                            }
                        },
                        enabled = numericAmount > 0 && numericAmount <= availableBalance && receivingAccount.isNotBlank(),
                        isLoading = isSubmitting,
                        testTag = "withdraw_submit_button"
                    )
                }
            } else {
                // Success Window
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A translucent green circle behind the check icon.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0x2210B981)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.CheckCircle, null, tint = WinBateSuccess, modifier = Modifier.size(36.dp))
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Withdrawal Request Sent!",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = WinBateText
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Prefers the amount from the returned request; numericAmount is still the
                    // submitted value, because amountText is not cleared on success.
                    val amountValue = createdRequest?.amount ?: numericAmount
                    // The currency falls back to BDT, as in the form's balance label.
                    val currency = wallet?.currency ?: "BDT"
                    Text(
                        text = "Your request of ${FormatUtils.formatMoney(amountValue, currency)} has been sent to WinBate.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = WinBateTextMuted,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Done only calls onDismiss; any reset of state is left to the caller removing
                    // the sheet.
                    WinBatePrimaryButton(
                        text = "Done",
                        onClick = onDismiss
                    )
                }
            }
            // The bottom spacer is shared by the form and confirmation views so neither sits
            // against the sheet's lower edge.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
