/*
 * Each submit method first tries the remote API, then, on a non-API failure, builds a PENDING
 * FundingRequest from the request fields and the restored session user, with fixed fallback values
 * when no user is restored. Local entries share one in-memory list. Only a failed withdrawal also
 * changes state: it lowers the in-memory wallet's cash balance and hands the result to the session
 * manager, while failed deposits leave the balance untouched.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.CreateDepositRequest
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FundingRequest
import com.example.data.model.Wallet

/**
 * Submits deposit and withdrawal requests through the shared response handler, and falls back to
 * a local preview entry when the remote call fails with anything other than an [ApiException].
 */
class WinBateRepository(private val context: Context) {
    /**
     * Declared before api because property initializers run in declaration order and getApi
     * receives this session manager.
     */
    private val sessionManager = SessionManager(context)
    private val api: WinBateApi = RetrofitClient.getApi(context, sessionManager)

    // Dynamic wallet budget preview fallback storage
    private var previewWallet = Wallet(
        id = "wallet_123",
        cashBalance = 100.0,
        bonusBalance = 0.0,
        lockedBalance = 0.0,
        state = "ACTIVE"
    )
    
    /**
     * Starts with one approved deposit; fallback entries are inserted at index 0, so the list
     * stays newest first, and it lasts only as long as this repository instance.
     */
    private val previewFundingRequests = mutableListOf<FundingRequest>(
        FundingRequest(
            id = "req_init",
            playerId = "player_rahim",
            playerName = "Rahim",
            agentId = "agent_super_admin",
            type = "DEPOSIT",
            amount = 3000.0,
            currency = "BDT",
            paymentMethod = "bKash",
            transactionRef = "9ZK8XLLA",
            status = "APPROVED",
            createdAt = "2026-11-01T13:00:00.000Z",
            reviewedAt = "2026-11-01T14:30:00.000Z",
            reviewedBy = "admin_agent_raju"
        )
    )

    /**
     * Declares ApiException for Java callers; Kotlin itself has no checked exceptions.
     */
    @Throws(ApiException::class)
    suspend fun createDepositRequest(req: CreateDepositRequest): FundingRequest {
        return try {
            handleResponse { api.createDepositRequest(req) }
        } catch (e: ApiException) {
            // Rethrowing here keeps errors from the API layer from becoming a local pending entry;
            // only other failures reach the fallback.
            throw e
        } catch (e: Exception) {
            // Offline fallback: record the request in the local preview list
            val newReq = FundingRequest(
                id = "req_${System.currentTimeMillis()}",
                playerId = sessionManager.restoredUser()?.id ?: "player_rahim",
                playerName = sessionManager.restoredUser()?.name ?: "Rahim",
                agentId = "agent_super_admin", // Default assigned agent
                type = "DEPOSIT",
                amount = req.amount,
                currency = "BDT",
                paymentMethod = req.paymentMethod,
                transactionRef = req.transactionRef,
                status = "PENDING",
                createdAt = "2026-11-03T10:00:00.000Z",
                channelType = req.channelType,
                depositToAccount = req.depositToAccount
            )
            previewFundingRequests.add(0, newReq)
            // The locally built entry is returned to the caller just as a server result would be.
            newReq
        }
    }

    @Throws(ApiException::class)
    suspend fun createWithdrawalRequest(req: CreateWithdrawalRequest): FundingRequest {
        return try {
            handleResponse { api.createWithdrawalRequest(req) }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Offline fallback accounting logic
            val newBalance = (previewWallet.cashBalance - req.amount).coerceAtLeast(0.0)
            // With the clamp above, a 250.0 withdrawal from 100.0 leaves 0.0 and a 40.0 one leaves
            // 60.0; reassigning the field makes the next failed withdrawal start from that value.
            previewWallet = previewWallet.copy(cashBalance = newBalance)
            // The reduced wallet is stored before the request is built, so it already shows the
            // deduction while the request is still pending.
            sessionManager.updateWallet(previewWallet)
            
            val newReq = FundingRequest(
                id = "req_${System.currentTimeMillis()}",
                playerId = sessionManager.restoredUser()?.id ?: "player_rahim",
                playerName = sessionManager.restoredUser()?.name ?: "Rahim",
                agentId = "agent_super_admin",
                type = "WITHDRAWAL",
                amount = req.amount,
                currency = "BDT",
                paymentMethod = req.paymentMethod,
                accountDetails = req.accountDetails,
                status = "PENDING",
                createdAt = "2026-11-03T10:00:00.000Z"
            )
            previewFundingRequests.add(0, newReq)
            newReq
        }
    }
}
