/*
 * Wraps the remote API so that every call goes through handleResponse, which runs the request on
 * the IO dispatcher, unwraps the success envelope and turns every failure into an ApiException.
 * Each public method then chooses its own fallback: config falls back to the preview defaults,
 * version falls back to null, and casino home falls back to a second provider. Any successful call
 * sets isLiveApiActive to true, and only a failed config call sets it back to false. The preview
 * fields hold mutable copies of the seed lists.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.model.ApiResponse
import com.example.data.model.AppConfig
import com.example.data.model.AppVersionInfo
import com.example.data.model.CasinoHomeData
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.SportsBet
import com.example.data.model.Wallet
import com.example.data.preview.PreviewData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class WinBateRepository(
    val sessionManager: SessionManager,
    val apiClient: ApiClient
) {
    private val api = apiClient.api

    // True once a call has been answered successfully by the live API
    var isLiveApiActive: Boolean = false
        private set

    // Local preview state, seeded from PreviewData
    private var previewWallet: Wallet = PreviewData.defaultWallet
    /**
     * Copying with toMutableList keeps later edits from touching the seed lists.
     */
    private var previewFundingRequests: MutableList<FundingRequest> = PreviewData.defaultFundingRequests.toMutableList()
    private var previewBets: MutableList<SportsBet> = PreviewData.defaultRecentBets.toMutableList()
    private var previewLedger: MutableList<LedgerEntry> = PreviewData.defaultLedgerEntries.toMutableList()

    private suspend fun <T> handleResponse(call: suspend () -> Response<ApiResponse<T>>): T {
        try {
            // Only the network call is moved to IO. The code that unwraps the body still runs on
            // the caller's dispatcher.
            val response = withContext(Dispatchers.IO) { call() }
            val body = response.body()
            
            // An HTTP 2xx with success=false in the body is still treated as an error.
            if (response.isSuccessful && body != null && body.success) {
                isLiveApiActive = true
                // A successful call without data yields Unit
                @Suppress("UNCHECKED_CAST")
                return (body.data ?: Unit) as T
            } else {
                // Turn the error body into an ApiException
                val errorJson = response.errorBody()?.string()
                throw apiClient.parseApiError(errorJson, response.code())
            }
        } catch (e: ApiException) {
            // Re-thrown as is so that the generic catch below does not replace the parsed error
            // with code -1.
            throw e
        } catch (e: Exception) {
            // Code -1 marks a failure with no HTTP answer, such as a timeout or a parse error.
            throw ApiException(-1, e.localizedMessage ?: "Network error. Please check your connection.")
        }
    }

    // --- App Config ---
    suspend fun getAppConfig(): AppConfig {
        return try {
            val config = handleResponse { api.getAppConfig() }
            isLiveApiActive = true
            config
        } catch (e: Exception) {
            isLiveApiActive = false
            PreviewData.defaultConfig
        }
    }

    // --- App version ---
    suspend fun getAppVersion(): AppVersionInfo? {
        return try {
            val info = handleResponse { api.getAppVersion() }
            isLiveApiActive = true
            info
        } catch (e: Exception) {
            null
        }
    }

    // --- Casino home ---
    // Fetches the casino home for the requested provider. If that provider gives no games,
    // the fallback provider is tried; its result is used only when it holds games.
    // Blank providers and "ALL" count as no provider.
    suspend fun getCasinoHome(provider: String? = null, fallbackProvider: String? = null): CasinoHomeData? {
        fun clean(p: String?): String? =
            p?.trim()?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) }
        val primary = clean(provider)
        // Provider "pg" with fallback " PG " gives a null fallback, so the same provider is never
        // fetched twice.
        val fallback = clean(fallbackProvider)?.takeIf { !it.equals(primary, ignoreCase = true) }

        // 1) The requested provider; without a provider filter any answer is accepted.
        val filtered = getCasinoHomeFetchOnce(primary)
        val filteredCount = filtered?.sections?.values?.sumOf { it.games.size } ?: 0
        // If primary is null, no filter was applied, so an empty answer is still accepted.
        if (filtered != null && (primary == null || filteredCount > 0)) return filtered
        // With no distinct fallback, even a null or empty primary result is returned.
        if (fallback == null) return filtered

        // 2) The fallback provider, used only when it actually holds games.
        val onFallback = getCasinoHomeFetchOnce(fallback)
        val fallbackCount = onFallback?.sections?.values?.sumOf { it.games.size } ?: 0
        // A fallback that answers with zero games is ignored in favour of the first result.
        if (onFallback != null && fallbackCount > 0) return onFallback

        // 3) Otherwise hand back whatever the first request returned.
        return filtered
    }
}
