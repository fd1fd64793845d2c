/*
 * Runs Security Center actions for the user restored from the session and turns every failure into
 * an ApiException. Each call reads the user id first and throws 401 before any request when no
 * user is restored. The two action methods post a SecurityActionRequest that differs only by
 * action name and fields, and they share one success rule and one error mapping. A successful
 * action marks the live API as active.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.SecurityActionRequest
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.util.ValidationUtils

class WinBateRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    private val api: WinBateApi
) {
    /**
     * Only the two action methods change this, setting it to true after a success; nothing here
     * sets it back.
     */
    private var isLiveApiActive = false

    // --- SECURITY CENTER CALLS ---
    suspend fun getSecurityStatus(): SecurityStatus {
        // A missing user and a user without an id both end in the same 401.
        val userId = sessionManager.restoredUser()?.id
            ?: throw ApiException(401, "Please log in to access Security Center.")
        return handleResponse { api.getSecurityStatus(userId = userId) }
    }

    suspend fun sendSecurityOtp(phone: String): SecurityActionResponse {
        val userId = sessionManager.restoredUser()?.id
            ?: throw ApiException(401, "Please log in to continue.")

        // Clean phone sanitization
        val cleanPhone = ValidationUtils.sanitizeBdPhoneNumber(phone)

        try {
            val response = api.postSecurityAction(
                SecurityActionRequest(
                    action = "SEND_OTP",
                    userId = userId,
                    phone = cleanPhone
                )
            )
            val body = response.body()
            // All three checks must pass, so an HTTP 200 whose body reports success false still
            // goes to the error branch.
            if (response.isSuccessful && body != null && body.success) {
                // Ensure we mark that live api was operational
                isLiveApiActive = true
                return body
            } else {
                val errBody = response.errorBody()?.string()
                // A non-blank error body wins over the parsed body fields and is turned into the
                // thrown exception by apiClient.
                if (!errBody.isNullOrBlank()) {
                    throw apiClient.parseApiError(errBody, response.code())
                }
                // Fallback order is the body's error, then its message, then the fixed text.
                val details = body?.error ?: body?.message ?: "Failed to send verification code."
                throw ApiException(response.code(), details)
            }
        } catch (e: ApiException) {
            // Rethrown as is so the generic catch below doesn't rewrap it with code -1.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network or parsing error, is reported with code -1.
            throw ApiException(-1, e.localizedMessage ?: "Unable to connect to WinBate SMS security service.")
        }
    }

    suspend fun verifyAndEnable3fa(phone: String, code: String): SecurityActionResponse {
        val userId = sessionManager.restoredUser()?.id
            ?: throw ApiException(401, "Please log in to continue.")

        // Clean phone and normalize code
        val cleanPhone = ValidationUtils.sanitizeBdPhoneNumber(phone)
        // Bangla digits are normalized before filtering, and all non-digits are dropped, so "12
        // 34" becomes "1234".
        val cleanCode = ValidationUtils.normalizeBanglaDigits(code).filter { it.isDigit() }

        try {
            val response = api.postSecurityAction(
                SecurityActionRequest(
                    action = "VERIFY_AND_ENABLE_3FA",
                    userId = userId,
                    phone = cleanPhone,
                    code = cleanCode
                )
            )
            val body = response.body()
            if (response.isSuccessful && body != null && body.success) {
                isLiveApiActive = true
                return body
            } else {
                val errBody = response.errorBody()?.string()
                if (!errBody.isNullOrBlank()) {
                    throw apiClient.parseApiError(errBody, response.code())
                }
                val details = body?.error ?: body?.message ?: "Invalid or expired OTP code."
                throw ApiException(response.code(), details)
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(-1, e.localizedMessage ?: "Unable to verify OTP code.")
        }
    }

}
