/*
 * Sends gateway deposit and payout requests for the player restored from the session, and turns
 * every failure into an ApiException. Both methods read the session user first and throw a 401
 * before any network call if there is none. A successful call sets isLiveApiActive to true, and a
 * payout also lowers the locally stored cash balance. Error bodies go through
 * ApiClient.parseApiError, and any other exception is rewrapped with code -1.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.model.GatewayDepositRequest
import com.example.data.model.GatewayDepositResponse
import com.example.data.model.GatewayPayoutRequest
import com.example.data.model.GatewayPayoutResponse
import com.example.util.ValidationUtils

class WinBateRepository(private val context: Context) {
    private val apiClient = ApiClient
    private val api = ApiClient.api
    private val sessionManager = SessionManager(context)

    /**
     * Starts from hasValidCredentials, read once at construction; the methods below only ever
     * change it, and only to true.
     */
    var isLiveApiActive = ChaopaoPayGatewayService.hasValidCredentials
        private set

    /**
     * Creates a ChaopaoPay gateway deposit session for the logged-in player.
     */
    suspend fun createGatewayDeposit(
        amount: Double,
        method: String,
        bonusOfferId: String?
    ): GatewayDepositResponse {
        val user = sessionManager.restoredUser()
        // A missing user or a null id both give code 401 without touching the network.
        val playerId = user?.id ?: throw ApiException(401, "Please log in to continue.")
        try {
            val req = GatewayDepositRequest(
                amount = amount,
                gateway = method,
                currency = "BDT",
                playerId = playerId,
                bonusOfferId = bonusOfferId
            )
            val response = api.createGatewayDeposit(req)
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                // A successful response without a redirect URL is treated as a failure
                if (!body.redirectUrl.isNullOrBlank()) {
                    isLiveApiActive = true
                    return body
                }
            }
            // Also reached when a successful response lacks success or a redirect URL; Retrofit
            // gives no error body for 2xx, so that case ends at the next throw with body.error or
            // the default message.
            val errorBodyString = response.errorBody()?.string()
            if (!errorBodyString.isNullOrBlank()) {
                throw apiClient.parseApiError(errorBodyString, response.code())
            }
            throw ApiException(response.code(), body?.error ?: "Failed to initiate payment gateway.")
        } catch (e: ApiException) {
            // Rethrown unchanged so the generic catch below does not replace its code with -1.
            throw e
        } catch (e: Exception) {
            // Network and parsing failures become code -1, keeping the exception's own message
            // when it has one.
            throw ApiException(-1, e.localizedMessage ?: "Unable to connect to ChaopaoPay gateway. Check your internet.")
        }
    }

    /**
     * Requests a gateway payout for the logged-in player and deducts it from the local wallet balance.
     */
    suspend fun createGatewayPayout(
        amount: Double,
        method: String,
        accountNumber: String,
        accountName: String
    ): GatewayPayoutResponse {
        val user = sessionManager.restoredUser() ?: throw ApiException(401, "Please log in to continue.")
        // Runs outside the try, so anything it throws escapes without being wrapped.
        val cleanPhone = ValidationUtils.sanitizeBdPhoneNumber(accountNumber)
        try {
            val req = GatewayPayoutRequest(
                amount = amount,
                gateway = method,
                accountNumber = cleanPhone,
                accountName = accountName.takeIf { it.isNotBlank() } ?: user.name.takeIf { it.isNotBlank() } ?: user.username ?: "Player",
                playerId = user.id,
                reference = "WinBate App Payout"
            )
            val response = api.createGatewayPayout(req)
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                isLiveApiActive = true
                // Subtract payout amount from player local wallet when the balance covers it
                val wallet = sessionManager.restoredWallet()
                val currentBal = wallet?.cashBalance ?: 0.0
                // With a balance of 500, a payout of 200 leaves 300, but a payout of 600 leaves
                // 500 untouched; with no wallet the balance counts as 0.0.
                if (currentBal >= amount) {
                    sessionManager.updateBalance(currentBal - amount)
                }
                return body
            } else {
                val errorBodyString = response.errorBody()?.string()
                if (!errorBodyString.isNullOrBlank()) {
                    throw apiClient.parseApiError(errorBodyString, response.code())
                }
                throw ApiException(response.code(), body?.error ?: "Withdrawal request failed.")
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(-1, e.localizedMessage ?: "Unable to connect to WinBate payout server.")
        }
    }

}
