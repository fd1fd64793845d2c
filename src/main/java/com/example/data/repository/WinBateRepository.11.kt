/*
 * Wraps WinBateApi calls for funding requests, turnover, ledger, password change and logout. The
 * read methods pass an ApiException on to the caller but turn any other exception into a fallback
 * value, so callers see server-reported errors but not transport failures. changePassword has no
 * fallback, and logout always ends by clearing the session in SessionManager.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.TurnoverStatus
import com.example.data.preview.PreviewData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WinBateRepository(
    private val api: WinBateApi,
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient
) {
    // Fallbacks returned when a call fails with anything other than an ApiException
    private var previewFundingRequests: List<FundingRequest> = emptyList()

    private var previewLedger: List<LedgerEntry> = emptyList()

    suspend fun getFundingRequests(): List<FundingRequest> {
        return try {
            handleResponse { api.getFundingRequests() }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            previewFundingRequests
        }
    }

    suspend fun getTurnoverStatus(): TurnoverStatus {
        return try {
            // With no restored user, pid is null and is still passed to the API.
            val pid = sessionManager.restoredUser()?.id
            handleResponse { api.getTurnoverStatus(pid) }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            PreviewData.defaultTurnover
        }
    }

    suspend fun getLedger(accountId: String): List<LedgerEntry> {
        return try {
            val response = withContext(Dispatchers.IO) { api.getLedger(accountId) }
            // A success whose body or data is null goes to the else branch and is thrown as a
            // parsed error.
            if (response.isSuccessful && response.body()?.data != null) {
                // If data is present but its entries are null, the default ledger entries are
                // returned instead.
                response.body()?.data?.entries ?: PreviewData.defaultLedgerEntries
            } else {
                throw apiClient.parseApiError(response.errorBody()?.string(), response.code())
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            previewLedger
        }
    }

    suspend fun changePassword(current: String, new: String) {
        val request = ChangePasswordRequest(current, new)
        // There is no try here, so network failures also reach the caller.
        val response = api.changePassword(request)
        if (!response.isSuccessful) {
            throw apiClient.parseApiError(response.errorBody()?.string(), response.code())
        }
    }

    suspend fun logout() {
        try {
            api.logout()
        } catch (e: Exception) {
            // Ignore network error for logout
        }
        // This runs after the try, so the local session is cleared even when the logout call
        // fails.
        sessionManager.clearSession()
    }
}
