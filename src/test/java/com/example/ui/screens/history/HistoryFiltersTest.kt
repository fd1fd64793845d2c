/*
 * Checks the two filter functions behind the history screen's chips, filterFundingRequests and
 * filterLedger. Each test builds a small fixed list and compares the ids that each filter key
 * keeps. Every expectation keeps the input order, and the key "all" returns the whole list
 * unchanged.
 */
package com.example.ui.screens.history

import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import org.junit.Assert.assertEquals
import org.junit.Test

/** The history screen's filter chips: which requests and ledger entries each key keeps. */
class HistoryFiltersTest {
    @Test
    fun requestFiltersByTypeAndByWaitingStatus() {
        // The type casing differs on purpose ("DEPOSIT" and "deposit"), and so does the status
        // casing ("processing"). The expectations therefore show that both fields match without
        // regard to case. "pending" keeps PENDING and processing but drops APPROVED and REJECTED.
        val requests = listOf(
            FundingRequest("d1", type = "DEPOSIT", status = "PENDING"),
            FundingRequest("d2", type = "deposit", status = "APPROVED"),
            FundingRequest("w1", type = "WITHDRAWAL", status = "REJECTED"),
            FundingRequest("w2", type = "WITHDRAWAL", status = "processing"),
        )
        fun ids(key: String) = filterFundingRequests(requests, key).map { it.id }
        assertEquals(listOf("d1", "d2", "w1", "w2"), ids("all"))
        assertEquals(listOf("d1", "d2"), ids("deposit"))
        assertEquals(listOf("w1", "w2"), ids("withdrawal"))
        assertEquals(listOf("d1", "w2"), ids("pending"))
    }

    @Test
    fun ledgerFiltersByTheKindOfEachTransferType() {
        // ADJUSTMENT matches none of the kind keys, so it only shows up under "all".
        // WITHDRAWAL_REFUND is counted with the withdrawals, and BET_DEBIT and BET_PAYOUT go to
        // "bet" and "win" respectively.
        val types = listOf("CASH_DEPOSIT", "CASH_WITHDRAWAL", "WITHDRAWAL_REFUND", "BET_DEBIT", "BET_PAYOUT", "BONUS_CREDIT", "ADJUSTMENT")
        val entries = types.map { LedgerEntry(it, transferType = it) }
        fun ids(key: String) = filterLedger(entries, key).map { it.id }
        assertEquals(types, ids("all"))
        assertEquals(listOf("CASH_DEPOSIT"), ids("deposit"))
        assertEquals(listOf("CASH_WITHDRAWAL", "WITHDRAWAL_REFUND"), ids("withdrawal"))
        assertEquals(listOf("BET_DEBIT"), ids("bet"))
        assertEquals(listOf("BET_PAYOUT"), ids("win"))
        assertEquals(listOf("BONUS_CREDIT"), ids("bonus"))
    }
}
