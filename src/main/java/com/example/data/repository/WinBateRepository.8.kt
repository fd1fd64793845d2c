/*
 * Places quick bets and loads payment channels through the API, and falls back to in-memory
 * preview state when a call fails. A successful bet pushes the returned wallet to the session
 * manager and copies it into the preview wallet, so a later fallback debits from the latest known
 * balance. The bet fallback updates the preview wallet, the bet list and the ledger together.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.LedgerEntry
import com.example.data.model.PaymentChannel
import com.example.data.model.QuickBetRequest
import com.example.data.model.QuickBetResult
import com.example.data.model.SportsBet
import com.example.data.model.Wallet
import com.example.data.preview.PreviewData

// This file is an excerpt of WinBateRepository. It shows the quick-bet placement and the
// payment channel lookup, with their preview fallbacks. The listed member is declared elsewhere:
//   private suspend fun <T> handleResponse(call: suspend () -> Response<ApiResponse<T>>): T
class WinBateRepository(context: Context, private val api: WinBateApi) {

    private val sessionManager: SessionManager

    // Data state (in-memory preview for local).
    private var previewWallet: Wallet
    /**
     * Newest first, because entries are inserted at index 0.
     */
    private val previewBets: MutableList<SportsBet>
    private val previewLedger: MutableList<LedgerEntry>

    /**
     * Quick bet slip placement through the API. If that fails, the preview fallback dents the
     * wallet, registers the sports bet and creates a BET_DEBIT ledger entry locally.
     */
    suspend fun placeQuickBet(eventId: String, selection: String, stake: Double, odds: Double): QuickBetResult {
        try {
            val result = handleResponse { api.placeQuickBet(QuickBetRequest(eventId, selection, stake, odds)) }
            // When the response carries no updated wallet, both the session and the preview wallet
            // keep their previous values.
            result.updatedWallet?.let {
                sessionManager.updateWallet(it)
                previewWallet = it
            }
            return result
        } catch (e: Exception) {
            // offline fallback
        }
        
        // Run preview fallback bet slip placement
        val maxDebit = stake
        // The balance floors at zero: cash 120 with stake 80 gives 40, and cash 50 with stake 80
        // gives 0.0.
        val newBalance = (previewWallet.cashBalance - maxDebit).coerceAtLeast(0.0)
        previewWallet = previewWallet.copy(cashBalance = newBalance)
        // The session manager gets the debited wallet before the bet is recorded.
        sessionManager.updateWallet(previewWallet)

        // The potential return is stake times odds, so a stake of 10 at odds 2.5 gives 25.0.
        val newBet = SportsBet(
            id = "bet_${System.currentTimeMillis()}",
            matchId = eventId,
            marketName = "Match Bet ($selection)",
            selection = selection,
            odds = odds,
            stake = stake,
            potentialReturn = stake * odds,
            status = "PENDING",
            createdAt = "2026-11-03T10:00:00.000Z"
        )
        // The ledger entry's balance_after uses the same newBalance, so it matches the wallet
        // returned below.
        previewBets.add(0, newBet)

        // Add to ledger as BET_DEBIT
        previewLedger.add(0, LedgerEntry(
            id = "le_${System.currentTimeMillis()}",
            amount = maxDebit,
            currency = "BDT",
            entry_type = "BET_DEBIT",
            source_ref = "Quick bet on $selection",
            balance_after = newBalance,
            bonus_balance_after = 0.0,
            created_at = "2026-11-03T10:00:00.000Z"
        ))

        // Return successful QuickBetResult
        return QuickBetResult(newBet, previewWallet)
    }

    /**
     * User payment channels.
     * API errors are rethrown; any other failure falls back to the preview channels.
     */
    @Throws(ApiException::class)
    suspend fun getPaymentChannels(): List<PaymentChannel> {
        // The ApiException clause comes first, so those errors reach the caller instead of the
        // preview fallback.
        return try {
            handleResponse { api.getPaymentChannels() }
        } catch (e: ApiException) {
            throw e // Don't swallow API errors for this one.
        } catch (e: Exception) {
            // Fall back to the preview payment channels.
            PreviewData.defaultPaymentChannels
        }
    }

}
