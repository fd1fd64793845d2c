package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.AuthResult
import com.example.data.model.RegisterRequest
import com.example.data.model.Wallet
import com.example.data.preview.PreviewData

class WinBateRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    internal val api: WinBateApi
) {
    private var isLiveApiActive = true

    // Fallback preview values
    private var previewMatches = PreviewData.getUpcomingMatches().toMutableList()
    private var previewResults = PreviewData.getRecentResults()
    private var previewSports = PreviewData.getSportsCategories()
    private var previewWallet = PreviewData.getWallet()

    // ==========================================
    // AUTHENTICATION & SESSION
    // ==========================================
    suspend fun register(request: RegisterRequest): AuthResult {
        return try {
            val response = api.register(request)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.success) {
                val raw = response.errorBody()?.string()
                throw apiClient.parseApiError(raw, response.code())
            }

            // Successfully registered. Get the data and save session.
            val authResult = body.data
                ?: throw ApiException(response.code(), "Empty register response")

            // Extract session cookie manually from Set-Cookie header as a fallback
            var cookieValue: String? = null
            val setCookieHeaders = response.headers().values("Set-Cookie")
            for (header in setCookieHeaders) {
                if (header.contains("ps_player_session=")) {
                    cookieValue = header.substringAfter("ps_player_session=").substringBefore(";")
                    break
                }
            }

            val resolvedUser = authResult.resolvedUser
            val resolvedToken = authResult.token?.takeIf { it.isNotBlank() }
                ?: cookieValue ?: "wb_live_token_${resolvedUser?.id ?: System.currentTimeMillis()}"
            val resolvedWallet = authResult.wallet

            // Save active session
            sessionManager.saveSession(
                token = resolvedToken,
                user = resolvedUser,
                wallet = resolvedWallet,
                sessionCookie = cookieValue,
                username = request.username,
                password = request.password
            )

            // Save credentials
            sessionManager.saveCredentials(request.username, request.password)

            isLiveApiActive = true
            authResult.copy(resolvedUser = resolvedUser, token = resolvedToken)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(-1, e.localizedMessage ?: "Registration failed. Please check your internet connection.")
        }
    }

    suspend fun fetchProfile(): AuthResult {
        return try {
            val authResult = handleResponse { api.getPlayerProfile() }
            val resolvedUser = authResult.resolvedUser
            
            // Synchronize session state
            sessionManager.updateUserAndWallet(resolvedUser, authResult.wallet)
            authResult.wallet?.let { previewWallet = it }
            
            isLiveApiActive = true
            authResult.copy(resolvedUser = resolvedUser)
        } catch (e: Exception) {
            // Restore flow: use local stored profile or load from sandbox defaults
            AuthResult(
                resolvedUser = sessionManager.restoredUser() ?: PreviewData.defaultUser,
                wallet = sessionManager.restoredWallet() ?: previewWallet,
                token = sessionManager.token
            )
        }
    }

    suspend fun fetchLiveBalance(playerId: String): Double? {
        return try {
            val response = api.getLiveBalance(playerId)
            if (!response.isSuccessful) {
                return previewWallet.cashBalance
            }
            val playerList = response.body()?.data
            val wallet: Wallet? = playerList?.firstOrNull()?.wallet
            wallet?.let { w ->
                sessionManager.updateWallet(w)
                previewWallet = w
                return w.cashBalance
            }
            null
        } catch (e: Exception) {
            sessionManager.restoredWallet()?.cashBalance ?: previewWallet.cashBalance
        }
    }

}
