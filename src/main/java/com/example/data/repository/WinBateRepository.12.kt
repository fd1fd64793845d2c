/*
 * Keeps an in-memory preview wallet, ledger and funding-request list, and sends saved-card calls
 * to the remote API. Every card call first reads the restored user from SessionManager and throws
 * a 401 ApiException when there is none, so a session must be restored before these calls are
 * made. Adding and deleting a card follow one pattern: read the body once, treat a 2xx reply whose
 * "success" is false as an error, map non-2xx replies through ApiClient.parseApiError, and wrap
 * any other exception with status -1. simulateDepositApproval changes only the in-memory preview
 * state and never calls the API.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.AddCardRequest
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.SavedCard
import com.example.data.model.Wallet
import com.example.util.ValidationUtils
import org.json.JSONObject

class WinBateRepository private constructor(context: Context) {
    private val sessionManager: SessionManager = SessionManager(context)
    /**
     * ApiClient is built on the same SessionManager that supplies the user id, and api is taken
     * from it, so the session state and the requests come from one source.
     */
    private val apiClient: ApiClient = ApiClient(sessionManager)
    private val api: WinBateApi = apiClient.api

    // ──────────────────────────────────────────────────────────
    // NATIVE PREVIEW MODE DATA
    // ──────────────────────────────────────────────────────────
    private var isLiveApiActive = false

    /**
     * Wallet is replaced through copy() instead of being changed in place, so any caller still
     * holding the old instance keeps the old balances.
     */
    private var previewWallet = Wallet(
        cashBalance = 1100.0,
        testcoinBalance = 500.0,
        demoBalance = 1000.0,
        pendingBalance = 0.0,
        bonusBalance = 100.0,
        totalDeposited = 1500.0,
        totalWithdrawn = 0.0,
        winCount = 12,
        lossCount = 4,
        status = "active"
    )

    /**
     * Entries are kept newest first, and simulateDepositApproval inserts at index 0 to keep that
     * order.
     */
    private var previewLedger = mutableListOf(
        LedgerEntry(
            id = "le_1",
            globalTournamentId = "tourn_live_01",
            entryType = "CASH_ENTRY_FEE",
            amount = 200.0,
            balanceBefore = 1200.0,
            balanceAfter = 1000.0,
            description = "Entry fee spent on 'Native Showdown'",
            createdAt = "2026-11-01T09:15:00.000Z"
        ),
        LedgerEntry(
            id = "le_2",
            globalTournamentId = "tourn_test_01",
            entryType = "TEST_TOURNEY_WIN",
            amount = 250.0,
            balanceBefore = 250.0,
            balanceAfter = 500.0,
            description = "Prize won on test tournament",
            createdAt = "2026-10-31T14:30:00.000Z"
        ),
        LedgerEntry(
            id = "le_3",
            entryType = "SIGNUP_BONUS",
            amount = 100.0,
            balanceBefore = 0.0,
            balanceAfter = 100.0,
            description = "Initial account sign-up bonus",
            createdAt = "2026-10-28T08:45:00.000Z"
        )
    )

    private var previewFundingRequests = mutableListOf(
        FundingRequest(
            id = "fr_1",
            direction = "DEPOSIT",
            amount = 1500.0,
            method = "BKASH",
            accountNumber = "01000000000",
            status = "APPROVED",
            reviewNote = "Approved: Manual bKash verification successful",
            createdAt = "2026-10-25T11:20:00.000Z",
            updatedAt = "2026-10-25T11:22:00.000Z"
        )
    )

    /**
     * The wallet is credited and a ledger entry is added even when no request matches requestId;
     * only the status update depends on a match. For example, a cash balance of 1100.0 with an
     * amount of 400.0 gives a cash balance of 1500.0.
     */
    fun simulateDepositApproval(requestId: String, amount: Double) {
        val index = previewFundingRequests.indexOfFirst { it.id == requestId }
        if (index != -1) {
            val updated = previewFundingRequests[index].copy(
                status = "APPROVED",
                updatedAt = "2026-11-03T10:05:00.000Z"
            )
            previewFundingRequests[index] = updated
        }
        // Add cash to previewWallet
        val balanceAfter = previewWallet.cashBalance + amount
        previewWallet = previewWallet.copy(cashBalance = balanceAfter)

        // Inserting at the head keeps the list newest first. The id comes from the clock, so two
        // calls in the same millisecond produce the same id.
        previewLedger.add(
            0,
            LedgerEntry(
                id = "le_${System.currentTimeMillis()}",
                amount = amount,
                currency = "BDT",
                entryType = "CASH_DEPOSIT",
                description = "Deposit approved",
                balanceBefore = 0.0,
                balanceAfter = balanceAfter,
                createdAt = "2026-11-03T10:05:00.000Z"
            )
        )
    }

    // ──────────────────────────────────────────────────────────
    // SAVED CARDS ROUTINES
    // ──────────────────────────────────────────────────────────
    suspend fun getSavedCards(): List<SavedCard> {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId != null) {
            // Reached only when both the user and its id are non-null; decoding and errors are
            // handled by handleResponse.
            return handleResponse { api.getSavedCards(userId) }
        }
        // A missing user and a user with a null id both end here with status 401.
        throw ApiException(401, "Please log in to view your saved cards.")
    }

    suspend fun addSavedCard(method: String, accountNumber: String, label: String): String {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId == null) {
            throw ApiException(401, "Please log in to add a card.")
        }
        // The number is normalized before it is put into the request, so the server receives the
        // sanitized form and not the raw input.
        val normalizedPhone = ValidationUtils.sanitizeBdPhoneNumber(accountNumber)
        try {
            val req = AddCardRequest(userId, method, normalizedPhone, label.trim())
            val response = api.addSavedCard(req)
            // The body can be read only once, so it is kept as a string, and a null body becomes
            // an empty string.
            val bodyStr = response.body()?.string() ?: ""

            if (response.isSuccessful) {
                if (bodyStr.isNotBlank()) {
                    val jsonObj = JSONObject(bodyStr)
                    // Because optBoolean defaults to true, a missing "success" field counts as
                    // success and only an explicit false throws. The error text is taken from
                    // "error", then from "message", then from a fixed fallback.
                    if (!jsonObj.optBoolean("success", true)) {
                        val errBody = jsonObj.optString("error").ifBlank { jsonObj.optString("message") }
                        throw ApiException(response.code(), errBody.ifBlank { "Failed to save card." })
                    }
                    isLiveApiActive = true
                    // The server's "message" is returned when present; otherwise a fixed success
                    // text is returned.
                    return jsonObj.optString("message").ifBlank { "কার্ড সফলভাবে সংরক্ষণ করা হয়েছে!" }
                }
                isLiveApiActive = true
                return "কার্ড সফলভাবে সংরক্ষণ করা হয়েছে!"
            } else {
                val errStr = response.errorBody()?.string()
                // Non-2xx replies use the error body, which may be null, together with the HTTP
                // code.
                throw apiClient.parseApiError(errStr, response.code())
            }
        } catch (e: ApiException) {
            // ApiExceptions are rethrown unchanged so the general catch below does not rewrap them
            // with status -1.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error or malformed JSON, becomes status -1.
            throw ApiException(
                statusCode = -1,
                message = e.localizedMessage ?: "Unable to connect to WinBate cards service."
            )
        }
    }

    suspend fun deleteSavedCard(cardId: String): String {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId == null) {
            throw ApiException(401, "Please log in to manage saved cards.")
        }
        try {
            // The card id and the session user id are both sent.
            val response = api.deleteSavedCard(cardId, userId)
            val bodyStr = response.body()?.string() ?: ""

            if (response.isSuccessful) {
                if (bodyStr.isNotBlank()) {
                    val jsonObj = JSONObject(bodyStr)
                    // Uses the same success check as adding a card: only an explicit false fails,
                    // and the error text falls back from "error" to "message" to a fixed string.
                    if (!jsonObj.optBoolean("success", true)) {
                        val errBody = jsonObj.optString("error").ifBlank { jsonObj.optString("message") }
                        throw ApiException(response.code(), errBody.ifBlank { "Failed to delete card." })
                    }
                    isLiveApiActive = true
                    return jsonObj.optString("message").ifBlank { "কার্ডটি সফলভাবে মুছে ফেলা হয়েছে।" }
                }
                isLiveApiActive = true
                return "কার্ডটি সফলভাবে মুছে ফেলা হয়েছে।"
            } else {
                val errStr = response.errorBody()?.string()
                throw apiClient.parseApiError(errStr, response.code())
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // As in addSavedCard, exceptions that are not ApiException become status -1 with a
            // connection message.
            throw ApiException(
                statusCode = -1,
                message = e.localizedMessage ?: "Unable to connect to WinBate cards service."
            )
        }
    }

}
