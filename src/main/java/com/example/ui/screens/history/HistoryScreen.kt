/*
 * The player's money history in two lists: the funding requests (deposits and withdrawals with
 * their status) and the ledger (every movement of the cash balance). Each list has filter chips
 * and headline figures computed from the whole list. Both lists reload whenever the balance
 * changes, so an approved request or a settled bet shows without a manual refresh.
 */
package com.example.ui.screens.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.theme.WinBateAccent
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateWarning
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils

/*
 * Pairs a filter key with the label and icon it displays.
 */
private data class FilterOption(val key: String, val label: String, val icon: ImageVector)

/*
 * Bundles one headline figure's label, preformatted text value, tint color and icon.
 */
private data class HeroStat(
    val label: String,
    val value: String,
    val color: Color,
    val icon: ImageVector,
)

/*
 * Six ledger entry kinds, private and so visible only in this file.
 */
private enum class LedgerKind { Deposit, Withdrawal, Bet, Win, Bonus, Other }

/*
 * Four status tones, private and so usable only within this file.
 */
private enum class StatusTone { Success, Pending, Failed, Neutral }

/**
 * Maps a status to a tone without regard to case, since the status is upper-cased first:
 * "approved" becomes "APPROVED" and so Success. Any unlisted status, such as an empty string,
 * falls to Neutral. The pending filter, the approved totals and the row colours all use this one
 * mapping, so they always agree.
 */
private fun statusTone(status: String) = when (status.uppercase()) {
    "APPROVED", "COMPLETED", "SUCCESS" -> StatusTone.Success
    "PENDING", "PROCESSING" -> StatusTone.Pending
    "REJECTED", "FAILED", "CANCELLED" -> StatusTone.Failed
    else -> StatusTone.Neutral
}

/** BET_PAYOUT is a win and BONUS_CREDIT a bonus, so those words are looked for before BET. */
private fun ledgerKind(transferType: String): LedgerKind {
    // Upper-casing makes each substring test case-insensitive, so "bet_payout" is checked as
    // "BET_PAYOUT".
    val t = transferType.uppercase()
    // The first matching branch wins. "BET_PAYOUT" contains both PAYOUT and BET but yields Win,
    // and a type that matches no word yields Other.
    return when {
        "BONUS" in t || "REWARD" in t || "REBATE" in t -> LedgerKind.Bonus
        "PAYOUT" in t || "WIN" in t -> LedgerKind.Win
        "BET" in t -> LedgerKind.Bet
        "WITHDRAW" in t -> LedgerKind.Withdrawal
        "DEPOSIT" in t -> LedgerKind.Deposit
        else -> LedgerKind.Other
    }
}

/** The requests that the filter [key] keeps: all, deposit, withdrawal or pending. */
internal fun filterFundingRequests(requests: List<FundingRequest>, key: String): List<FundingRequest> = when (key) {
    "deposit" -> requests.filter { it.type.equals("DEPOSIT", ignoreCase = true) }
    "withdrawal" -> requests.filter { it.type.equals("WITHDRAWAL", ignoreCase = true) }
    "pending" -> requests.filter { statusTone(it.status) == StatusTone.Pending }
    else -> requests
}

/** The entries that the filter [key] keeps: all, or one LedgerKind by its lowercase name. */
internal fun filterLedger(entries: List<LedgerEntry>, key: String): List<LedgerEntry> =
    if (key == "all") entries else entries.filter { ledgerKind(it.transferType).name.lowercase() == key }

/** SubScreen.REQUESTS_HISTORY ([showLedger] false) and LEDGER_HISTORY (true). */
@Composable
fun HistoryScreen(viewModel: MainViewModel, showLedger: Boolean, onBack: () -> Unit) {
    // Each collected flow triggers recomposition when it emits, so the stats, the rows and the
    // money formatting follow the view model's latest values.
    val requests by viewModel.fundingRequests.collectAsState()
    val ledgerEntries by viewModel.ledgerEntries.collectAsState()
    val wallet by viewModel.wallet.collectAsState()
    val user by viewModel.user.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    // Keyed on showLedger, so a new value from the caller resets the tab, while the tab chips
    // below can still switch it locally.
    var ledger by remember(showLedger) { mutableStateOf(showLedger) }
    // Keyed on ledger, so switching tabs resets the filter to "all". Without this, a key such as
    // "bet" would carry over to the requests tab, where no chip has that key.
    var filter by remember(ledger) { mutableStateOf("all") }

    // Runs on first composition, even while the wallet is still null, and again each time the cash
    // balance changes to a different value.
    LaunchedEffect(wallet?.cashBalance) {
        viewModel.loadFundingRequests()
        viewModel.loadLedger()
    }

    // Chooses the Bengali text when the language starts with "bn", otherwise the English text.
    fun t(en: String, bn: String) = if (isBn) bn else en
    // Falls back to the "BDT" currency until the wallet has loaded.
    fun money(x: Double) = FormatUtils.formatMoney(x, wallet?.currency ?: "BDT", language)
    // A ledger entry is money in when the player's account is its credit side.
    fun isCredit(e: LedgerEntry) = e.creditAccountId?.let { it == user?.id }
        ?: (ledgerKind(e.transferType) in setOf(LedgerKind.Deposit, LedgerKind.Win, LedgerKind.Bonus))

    // The ledger keys equal the lowercased LedgerKind names that filterLedger compares against.
    // Other has no chip, so its entries show only under "all".
    val filters = if (ledger) listOf(
        FilterOption("all", t("All", "সব"), Icons.AutoMirrored.Filled.List),
        FilterOption("deposit", t("Deposits", "ডিপোজিট"), Icons.Default.ArrowDownward),
        FilterOption("withdrawal", t("Withdrawals", "উত্তোলন"), Icons.Default.ArrowUpward),
        FilterOption("bet", t("Bets", "বাজি"), Icons.Default.SportsSoccer),
        FilterOption("win", t("Wins", "জয়"), Icons.Default.EmojiEvents),
        FilterOption("bonus", t("Bonuses", "বোনাস"), Icons.Default.CardGiftcard),
    ) else listOf(
        FilterOption("all", t("All", "সব"), Icons.AutoMirrored.Filled.List),
        FilterOption("deposit", t("Deposits", "ডিপোজিট"), Icons.Default.ArrowDownward),
        FilterOption("withdrawal", t("Withdrawals", "উত্তোলন"), Icons.Default.ArrowUpward),
        FilterOption("pending", t("Pending", "অপেক্ষমাণ"), Icons.Default.Schedule),
    )
    // In and Out split every entry by isCredit, so together they cover the whole ledger. An entry
    // without creditAccountId counts as In only if its kind is Deposit, Win or Bonus. With a null
    // user, an entry that has a creditAccountId counts as Out.
    val stats = if (ledger) listOf(
        HeroStat(t("In", "জমা"), money(ledgerEntries.filter(::isCredit).sumOf { it.amount }), WinBateSuccess, Icons.Default.ArrowDownward),
        HeroStat(t("Out", "খরচ"), money(ledgerEntries.filterNot(::isCredit).sumOf { it.amount }), WinBateDanger, Icons.Default.ArrowUpward),
        HeroStat(t("Entries", "এন্ট্রি"), ledgerEntries.size.toString(), WinBateAccent, Icons.AutoMirrored.Filled.List),
    ) else {
        // Sums only requests of the given type whose status tone is Success. For example, deposits
        // of 500 APPROVED and 200 PENDING give 500.
        fun approved(type: String) = requests.filter { it.type.equals(type, true) && statusTone(it.status) == StatusTone.Success }.sumOf { it.amount }
        // The Pending figure counts through filterFundingRequests with "pending", so it always
        // matches the number of rows under the Pending chip.
        listOf(
            HeroStat(t("Deposited", "ডিপোজিট"), money(approved("DEPOSIT")), WinBateSuccess, Icons.Default.ArrowDownward),
            HeroStat(t("Withdrawn", "উত্তোলন"), money(approved("WITHDRAWAL")), WinBateDanger, Icons.Default.ArrowUpward),
            HeroStat(t("Pending", "অপেক্ষমাণ"), filterFundingRequests(requests, "pending").size.toString(), WinBateWarning, Icons.Default.Schedule),
        )
    }

    // The title bar, tabs, stats and chips sit in the first item, so they scroll away with the
    // rows.
    LazyColumn(Modifier.fillMaxSize().background(WinBateBackground).padding(horizontal = 16.dp)) {
        item {
            SubScreenTitleBar(t("History", "ইতিহাস"), onBack)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Setting ledger here also resets the filter through remember(ledger).
                FilterChip(selected = !ledger, onClick = { ledger = false }, label = { Text(t("Requests", "অনুরোধ")) })
                FilterChip(selected = ledger, onClick = { ledger = true }, label = { Text(t("Ledger", "লেজার")) })
            }
            // Each stat card takes weight 1f, so the three cards share the width equally.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                stats.forEach { s ->
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(WinBateSurface).padding(10.dp)) {
                        Icon(s.icon, contentDescription = null, tint = s.color, modifier = Modifier.size(18.dp))
                        Text(s.label, color = WinBateTextMuted, style = MaterialTheme.typography.labelSmall)
                        Text(s.value, color = s.color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            // Keyed by filter key, and the keys within each list are distinct, as lazy lists
            // require.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(filters, key = { it.key }) { f ->
                    FilterChip(
                        selected = filter == f.key,
                        onClick = { filter = f.key },
                        label = { Text(f.label) },
                        leadingIcon = { Icon(f.icon, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    )
                }
            }
        }
        // Uses the same filter call as the rows below, so the placeholder shows exactly when no
        // row would be drawn.
        val empty = if (ledger) filterLedger(ledgerEntries, filter).isEmpty() else filterFundingRequests(requests, filter).isEmpty()
        if (empty) item { Text(t("Nothing here yet.", "এখনো কিছু নেই।"), color = WinBateTextMuted, modifier = Modifier.padding(vertical = 24.dp)) }
        if (ledger) {
            // Rows are keyed by entry id, and Compose requires ids to be unique within the list.
            items(filterLedger(ledgerEntries, filter), key = { it.id }) { e ->
                val credit = isCredit(e)
                // The title falls back to transferType when reason is null. The note shows the
                // resulting balance on the side the entry credited or debited, and it is hidden
                // when that balance is null.
                HistoryRow(
                    title = e.reason ?: e.transferType,
                    subtitle = "${ledgerKind(e.transferType).name} · ${FormatUtils.formatDate(e.timestamp, language)}",
                    amount = (if (credit) "+" else "−") + money(e.amount),
                    amountColor = if (credit) WinBateSuccess else WinBateDanger,
                    note = (if (credit) e.resultingBalanceCredit else e.resultingBalanceDebit)?.let { t("Balance ", "ব্যালেন্স ") + money(it) },
                )
            }
        } else {
            // Any type other than DEPOSIT, in any case, is titled Withdrawal. listOfNotNull drops
            // a null transactionRef, so the subtitle then shows just the date.
            items(filterFundingRequests(requests, filter), key = { it.id }) { r ->
                HistoryRow(
                    title = "${if (r.type.equals("DEPOSIT", true)) t("Deposit", "ডিপোজিট") else t("Withdrawal", "উত্তোলন")} · ${r.paymentMethod}",
                    subtitle = listOfNotNull(FormatUtils.formatDate(r.createdAt, language), r.transactionRef).joinToString(" · "),
                    amount = money(r.amount),
                    amountColor = WinBateText,
                    note = r.status,
                    noteColor = when (statusTone(r.status)) {
                        // The when is exhaustive over StatusTone, so a new tone fails to compile
                        // until it gets a colour here.
                        StatusTone.Success -> WinBateSuccess
                        StatusTone.Pending -> WinBateWarning
                        StatusTone.Failed -> WinBateDanger
                        StatusTone.Neutral -> WinBateTextMuted
                    },
                    detail = r.rejectionReason,
                )
            }
        }
    }
}

/**
 * Lays out one history card: a left text column that stretches and a right column with the amount
 * and an optional note. Null note or detail values draw nothing.
 */
@Composable
private fun HistoryRow(
    title: String,
    subtitle: String,
    amount: String,
    amountColor: Color,
    note: String?,
    noteColor: Color = WinBateTextMuted,
    detail: String? = null,
) {
    // The first padding sits outside the clip and background, spacing the cards apart. The last
    // padding insets the content inside the card.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(WinBateSurface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column the width left after the amount column takes its natural
        // size, so long titles wrap instead of pushing the amount off the card.
        Column(Modifier.weight(1f)) {
            Text(title, color = WinBateText, fontWeight = FontWeight.Bold)
            Text(subtitle, color = WinBateTextMuted, style = MaterialTheme.typography.bodySmall)
            // Shown in the danger colour. The requests list passes the rejection reason here.
            detail?.let { Text(it, color = WinBateDanger, style = MaterialTheme.typography.bodySmall) }
        }
        // Keeps a fixed gap between the wrapping text and the amount.
        Spacer(Modifier.width(8.dp))
        // Right-aligns the amount and the note under it.
        Column(horizontalAlignment = Alignment.End) {
            Text(amount, color = amountColor, fontWeight = FontWeight.Bold)
            // A null note adds no line, so the amount stands alone.
            note?.let { Text(it, color = noteColor, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
