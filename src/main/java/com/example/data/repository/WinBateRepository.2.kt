package com.example.data.repository

import android.content.Context
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.AuthResult
import com.example.data.model.CasinoHomeData
import com.example.data.model.LoginRequest
import com.example.data.model.Wallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WinBateRepository private constructor(context: Context) {

    private var isLiveApiActive = false
    private val sessionManager = SessionManager(context)
    private val apiClient = ApiClient.getInstance(context)
    private val api: WinBateApi = apiClient.api
    private var previewWallet = Wallet(1000.0, 0.0, 1000.0)

    private suspend fun getCasinoHomeFetchOnce(prov: String): CasinoHomeData? {
        return try {
            val parsed = withContext(Dispatchers.IO) {
                val result = api.getCasinoHome(prov)
                if (result.isSuccessful && result.body()?.success == true) {
                    result.body()?.data
                } else null
            } ?: return null
            isLiveApiActive = true
            parsed
        } catch (e: Exception) {
            null
        }
    }

    suspend fun login(request: LoginRequest): AuthResult {
        return try {
            val response = api.login(request)
            val body = response.body()

            if (response.isSuccessful && body != null && body.success) {
                val result = body.data ?: throw ApiException(
                    code = response.code(),
                    message = "Empty login response"
                )

                val setCookieValues = response.headers().values("Set-Cookie")
                val phpSessionId = setCookieValues
                    .firstOrNull { it.contains("ps_player_session=") }
                    ?.substringAfter("ps_player_session=")
                    ?.substringBefore(";")

                val resolvedUser = result.resolvedUser
                val token = result.token?.takeIf { it.isNotBlank() }
                    ?: if (phpSessionId != null) phpSessionId
                    else "wb_live_token_${resolvedUser?.id ?: System.currentTimeMillis()}"
                val loginName = request.username ?: request.identifier ?: resolvedUser?.username ?: ""

                sessionManager.saveSession(token, resolvedUser, result.wallet, phpSessionId, loginName, request.password)
                sessionManager.saveCredentials(loginName, request.password)

                isLiveApiActive = true
                result.copy(user = resolvedUser, token = token)
            } else {
                val errorBody = response.errorBody()?.string()
                throw apiClient.parseApiError(errorBody, response.code())
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Offline fallback: reuse the cached session when the identifier matches the stored user.
            val restoredUser = sessionManager.restoredUser()
            val inputIdentifier = (request.username ?: request.identifier ?: "").trim()

            if (restoredUser != null && inputIdentifier.isNotEmpty() &&
                (restoredUser.username.equals(inputIdentifier, ignoreCase = true) ||
                 restoredUser.phone == inputIdentifier)
            ) {
                val activeWallet = sessionManager.restoredWallet() ?: previewWallet
                val activeToken = sessionManager.token ?: "wb_cached_token_${System.currentTimeMillis()}"
                sessionManager.saveSession(
                    activeToken,
                    restoredUser,
                    activeWallet,
                    username = inputIdentifier,
                    password = request.password
                )
                AuthResult(user = restoredUser, wallet = activeWallet, token = activeToken)
            } else {
                throw ApiException(
                    code = -1,
                    message = e.localizedMessage ?: "Unable to connect to WinBate server. Please check your internet."
                )
            }
        }
    }
}
