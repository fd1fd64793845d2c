/*
 * The wallet: the cash balance with the ways to withdraw and to the requests and ledger history,
 * then the deposit in its two forms. The instant deposit goes through the payment gateway: an
 * amount, a method and an optional bonus offer, whose bonus and total show under the offers; the
 * view model then opens the gateway's checkout page. The agent deposit is a request: the player
 * sends money to a payment channel's number and enters the sender number and the TrxID; the
 * request then waits, PENDING, for the agent, and the receipt says so.
 */
package com.example.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.FundingRequest
import com.example.data.model.PaymentChannel
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.screens.SubScreen
import com.example.ui.theme.BalanceCardGradient
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateBorder
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.DepositBonusOffer
import com.example.util.FormatUtils
import com.example.util.HomeCatalogUtils
import com.example.util.ValidationUtils
import kotlinx.coroutines.launch

/** The gateway's payment methods: [apiName] is what the gateway calls, [label] what the player reads. */
enum class GatewayMethod(val apiName: String, val label: String) {
    /**
     * Declaration order sets the order of the method chips. BKASH, listed first, is also the
     * default method the screen selects.
     */
    BKASH("bkash", "bKash"),
    NAGAD("nagad", "Nagad"),
    ROCKET("rocket", "Rocket"),
}

/** SubScreen.WALLET and FULL_DEPOSIT; [onOpen] opens the withdraw sheet and the history screens. */
@Composable
fun WalletScreen(viewModel: MainViewModel, onBack: () -> Unit, onOpen: (SubScreen) -> Unit) {
    val wallet by viewModel.wallet.collectAsState()
    val channels by viewModel.paymentChannels.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so channels are requested once when the screen enters composition. The agent
    // chips fill in when the paymentChannels flow emits.
    LaunchedEffect(Unit) { viewModel.loadPaymentChannels() }

    // Holders rather than delegates: the submit helpers write into them.
    val amountText = remember { mutableStateOf("") }
    // Starts on the instant tab. Every holder is remembered at this level, above both branches, so
    // a half-filled form keeps its values across tab switches.
    var isGateway by remember { mutableStateOf(true) }
    val selectedDepositMethod = remember { mutableStateOf(GatewayMethod.BKASH) }
    val selectedBonusOffer = remember { mutableStateOf<DepositBonusOffer?>(null) }
    val depositError = remember { mutableStateOf<String?>(null) }
    val isDepositLoading = remember { mutableStateOf(false) }
    val selectedChannel = remember { mutableStateOf<PaymentChannel?>(null) }
    val senderNumber = remember { mutableStateOf("") }
    val trxIdText = remember { mutableStateOf("") }
    val createdRequest = remember { mutableStateOf<FundingRequest?>(null) }
    // 1 is the form, 5 the receipt of a submitted request.
    val currentStep = remember { mutableIntStateOf(1) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Parsed again on each recomposition. An empty or unparsable amount counts as 0.0, which keeps
    // Pay now disabled. Input such as "1.2.3" passes the character filter but fails parsing, so it
    // also reads as 0.
    val amountNum = amountText.value.toDoubleOrNull() ?: 0.0

    Column(
        Modifier.fillMaxSize().background(WinBateBackground).verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        SubScreenTitleBar(if (isBn) "ওয়ালেট" else "Wallet", onBack)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(BalanceCardGradient).padding(16.dp)) {
            Text(if (isBn) "ক্যাশ ব্যালেন্স" else "Cash balance", color = WinBateTextMuted)
            // A missing wallet shows 0.0 in BDT rather than hiding the balance line.
            Text(
                FormatUtils.formatMoney(wallet?.cashBalance ?: 0.0, wallet?.currency ?: "BDT", language),
                style = MaterialTheme.typography.headlineSmall, color = WinBateText, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps a destination to its label, and the three buttons share the row
                // equally by weight.
                listOf(
                    SubScreen.FULL_WITHDRAW to (if (isBn) "উত্তোলন" else "Withdraw"),
                    SubScreen.REQUESTS_HISTORY to (if (isBn) "অনুরোধ" else "Requests"),
                    SubScreen.LEDGER_HISTORY to (if (isBn) "লেজার" else "Ledger"),
                ).forEach { (screen, label) ->
                    OutlinedButton(onClick = { onOpen(screen) }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) {
                        Text(label, maxLines = 1)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(if (isBn) "ডিপোজিট" else "Deposit", style = MaterialTheme.typography.titleMedium, color = WinBateText, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = isGateway, onClick = { isGateway = true }, label = { Text(if (isBn) "ইনস্ট্যান্ট" else "Instant") })
            FilterChip(selected = !isGateway, onClick = { isGateway = false }, label = { Text(if (isBn) "এজেন্ট" else "Agent") })
        }
        Spacer(Modifier.height(8.dp))

        // The receipt replaces the form only on the agent tab. Switching to Instant shows the
        // gateway form, and switching back shows the receipt again, because currentStep stays 5.
        if (!isGateway && currentStep.intValue == 5) {
            val req = createdRequest.value
            Text(if (isBn) "ডিপোজিট অনুরোধ পাঠানো হয়েছে" else "Deposit request sent", color = WinBateSuccess, fontWeight = FontWeight.Bold)
            // Each part falls back when the created request is null: to the typed amount, to the
            // typed TrxID and to the status PENDING.
            Text(
                "${FormatUtils.formatMoney(req?.amount ?: amountNum, req?.currency ?: "BDT", language)} · ${req?.transactionRef ?: trxIdText.value} · ${req?.status ?: "PENDING"}",
                color = WinBateText
            )
            Spacer(Modifier.height(12.dp))
            WinBatePrimaryButton(text = if (isBn) "অনুরোধ দেখুন" else "View requests", onClick = { onOpen(SubScreen.REQUESTS_HISTORY) })
            // Resets only the step, the TrxID and the created request. The amount, channel and
            // sender number stay filled for the next deposit.
            OutlinedButton(onClick = { currentStep.intValue = 1; trxIdText.value = ""; createdRequest.value = null }) {
                Text(if (isBn) "নতুন ডিপোজিট" else "New deposit")
            }
            // Returns from the Column's content lambda, so none of the form below is composed
            // while the receipt shows.
            return@Column
        }

        // The filter keeps only digits and dots, so a pasted "1,000" becomes "1000". Any edit also
        // clears the error messages of both deposit forms.
        WinBateTextField(
            value = amountText.value,
            onValueChange = {
                amountText.value = it.filter { c -> c.isDigit() || c == '.' }
                depositError.value = null
                errorMessage.value = null
            },
            label = if (isBn) "পরিমাণ" else "Amount",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            testTag = "deposit_amount_input"
        )
        Spacer(Modifier.height(10.dp))

        if (isGateway) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // entries lists the constants in declaration order, one chip per gateway method.
                GatewayMethod.entries.forEach { m ->
                    FilterChip(selected = selectedDepositMethod.value == m, onClick = { selectedDepositMethod.value = m }, label = { Text(m.label) })
                }
            }
            HomeCatalogUtils.DEPOSIT_BONUS_OFFERS.forEach { offer ->
                val picked = selectedBonusOffer.value?.id == offer.id
                // Offers are matched by id, and the border and title colour mark the picked one. A
                // tap on another offer replaces the current pick.
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(WinBateSurface)
                        .border(1.dp, if (picked) WinBatePrimary else WinBateBorder, RoundedCornerShape(12.dp))
                        // A second tap on the picked offer deposits without a bonus.
                        .clickable { selectedBonusOffer.value = if (picked) null else offer }
                        .padding(12.dp)
                ) {
                    Text("${offer.badgeText}  ${offer.getTitle(isBn)}", color = if (picked) WinBatePrimary else WinBateText, fontWeight = FontWeight.Bold)
                    Text(offer.getSubtitle(isBn), color = WinBateTextMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Shown only while an offer is picked. The bonus and the total are recomputed from the
            // current amount on each recomposition, so they follow every keystroke.
            selectedBonusOffer.value?.let { offer ->
                val calc = HomeCatalogUtils.calculateDepositBonus(amountNum, offer)
                Text(
                    (if (isBn) "বোনাস " else "Bonus ") + FormatUtils.formatMoney(calc.bonusAmount, lang = language) +
                        (if (isBn) " · মোট " else " · Total ") + FormatUtils.formatMoney(calc.totalBalance, lang = language),
                    color = WinBateSuccess
                )
            }
            depositError.value?.let { Text(it, color = WinBateDanger) }
            Spacer(Modifier.height(12.dp))
            // The old error is cleared and loading is set before the coroutine starts, so the
            // spinner appears at once. startGatewayDeposit receives the state holders themselves,
            // which lets it write the error and the loading flag back.
            WinBatePrimaryButton(
                text = if (isBn) "পেমেন্ট করুন" else "Pay now",
                enabled = amountNum > 0,
                isLoading = isDepositLoading.value,
                testTag = "gateway_deposit_button",
                onClick = {
                    depositError.value = null
                    isDepositLoading.value = true
                    scope.launch {
                        startGatewayDeposit(viewModel, amountNum, isBn, selectedDepositMethod, selectedBonusOffer, depositError, isDepositLoading)
                    }
                }
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only active channels get a chip, and picking one stores the whole channel
                // object, whose limits and details drive the form below.
                channels.filter { it.isActive }.forEach { ch ->
                    FilterChip(selected = selectedChannel.value?.id == ch.id, onClick = { selectedChannel.value = ch }, label = { Text(ch.method) })
                }
            }
            // Shows the channel's account number and type, with an empty string for a null type,
            // and its instructions when present.
            selectedChannel.value?.let { ch ->
                Text(
                    (if (isBn) "এই নম্বরে পাঠান: " else "Send to: ") + "${ch.accountNumber} (${ch.type ?: ""})",
                    color = WinBateText, fontWeight = FontWeight.Bold
                )
                ch.instructions?.let { Text(it, color = WinBateTextMuted, style = MaterialTheme.typography.bodySmall) }
            }
            Spacer(Modifier.height(8.dp))
            WinBateTextField(
                value = senderNumber.value,
                onValueChange = { senderNumber.value = it },
                label = if (isBn) "যে নম্বর থেকে পাঠিয়েছেন" else "Sender number",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                testTag = "deposit_sender_input"
            )
            // Every edit passes through sanitizeTrxId before it is stored, and it clears the agent
            // error.
            WinBateTextField(
                value = trxIdText.value,
                onValueChange = { trxIdText.value = ValidationUtils.sanitizeTrxId(it); errorMessage.value = null },
                label = "TrxID",
                testTag = "deposit_trx_input"
            )
            errorMessage.value?.let { Text(it, color = WinBateDanger) }
            Spacer(Modifier.height(12.dp))
            WinBatePrimaryButton(
                text = if (isBn) "অনুরোধ পাঠান" else "Submit request",
                isLoading = isSubmitting.value,
                testTag = "deposit_submit_button",
                onClick = {
                    val ch = selectedChannel.value
                    errorMessage.value = when {
                        ch == null -> if (isBn) "একটি চ্যানেল বেছে নিন।" else "Choose a payment channel."
                        // A missing minimum counts as 0.0 and a missing maximum as no upper limit.
                        // For a channel with limits 100 and 25000, an amount of 50 fails here
                        // before the TrxID is checked, because the checks stop at the first
                        // failure.
                        amountNum < (ch.minAmount ?: 0.0) || amountNum > (ch.maxAmount ?: Double.MAX_VALUE) ->
                            "${ch.method}: ${FormatUtils.formatMoney(ch.minAmount ?: 0.0)} – ${FormatUtils.formatMoney(ch.maxAmount ?: 0.0)}"
                        !ValidationUtils.isValidTrxId(trxIdText.value) -> if (isBn) "সঠিক TrxID দিন।" else "Enter a valid TrxID."
                        else -> null
                    }
                    if (errorMessage.value == null) {
                        // Set only after validation passes, so a rejected form never shows the
                        // spinner. submitDepositRequest receives the holders, including
                        // currentStep and createdRequest, and the screen reaches the receipt at
                        // step 5 only through them.
                        isSubmitting.value = true
                        scope.launch {
                            submitDepositRequest(viewModel, amountText, selectedChannel, senderNumber, trxIdText, createdRequest, currentStep, errorMessage, isSubmitting)
                        }
                    }
                }
            )
        }
    }
}
