/*
 * Wraps the security and support API calls around the current session. disable3fa needs a restored
 * user with an id, and it turns every failure into an ApiException. The support methods choose
 * either the signed-in user or a guest identity and hand the call to handleResponse. A guest is
 * identified by the session manager's guest support id, created on first use, plus an optional
 * phone.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.SecurityActionRequest
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SendSupportMessageRequest
import com.example.data.model.SupportSendResponse
import com.example.data.model.SupportThreadData
import com.example.util.SupportCatalog

class WinBateRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    private val api: WinBateApi = ApiClient.api
) {
    private var isLiveApiActive = true
    suspend fun disable3fa(password: String?): SecurityActionResponse {
        // A missing user and a user without an id both end in a 401 before any network call is
        // made.
        val u = sessionManager.restoredUser() ?: throw ApiException(401, "Please log in to continue.")
        val uid = u.id ?: throw ApiException(401, "Please log in to continue.")
        return try {
            val res = api.postSecurityAction(
                SecurityActionRequest(
                    action = "DISABLE_3FA",
                    userId = uid,
                    password = password
                )
            )
            // An HTTP success alone is not enough: a 200 whose body has success=false falls
            // through to the error path.
            if (res.isSuccessful && res.body()?.success == true) {
                res.body()!!.also { isLiveApiActive = true }
            } else {
                // A non-blank error body is parsed by apiClient first. Otherwise the message comes
                // from the body's error, then its message, then the fixed text.
                val raw = res.errorBody()?.string()
                if (!raw.isNullOrBlank()) {
                    throw apiClient.parseApiError(raw, res.code())
                }
                throw ApiException(res.code(), res.body()?.error ?: res.body()?.message ?: "Failed to disable 3FA.")
            }
        } catch (e: ApiException) {
            // This rethrows ApiException unchanged so the catch-all below does not rewrap it with
            // code -1.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error, is reported with code -1.
            throw ApiException(-1, e.localizedMessage ?: "Unable to disable 3FA.")
        }
    }

    suspend fun getSupportThread(guestPhone: String? = null): SupportThreadData {
        val u = sessionManager.restoredUser()
        // A blank id counts as no id, so that user is handled as a guest.
        val uid = u?.id?.takeIf { it.isNotBlank() }
        if (u == null || uid == null) {
            // Without a signed-in user the thread is looked up by the local guest support id.
            val gid = sessionManager.getOrCreateGuestSupportId()
            // An explicit guestPhone takes priority over the stored guest phone.
            val guestTel = guestPhone ?: sessionManager.getGuestSupportPhone()
            return handleResponse {
                api.getSupportThread(
                    userId = null,
                    guestId = gid,
                    guestName = SupportCatalog.guestDisplayName(gid),
                    guestPhone = guestTel
                )
            }
        }
        return handleResponse {
            // The same uid is sent as both userId and playerId.
            api.getSupportThread(
                userId = uid,
                playerId = uid,
                username = u.username,
                phone = u.phone
            )
        }
    }

    suspend fun sendSupportMessage(
        category: String,
        text: String,
        guestPhone: String? = null
    ): SupportSendResponse {
        val u = sessionManager.restoredUser()
        val uid = u?.id?.takeIf { it.isNotBlank() }
        // Signed-in and guest callers are split the same way as in getSupportThread.
        val body = if (u != null && uid != null) {
            SendSupportMessageRequest(
                userId = uid,
                username = u.username,
                phone = u.phone,
                category = category,
                text = text
            )
        } else {
            val gid = sessionManager.getOrCreateGuestSupportId()
            val guestTel = guestPhone ?: sessionManager.getGuestSupportPhone()
            SendSupportMessageRequest(
                guestId = gid,
                guestName = SupportCatalog.guestDisplayName(gid),
                guestPhone = guestTel,
                category = category,
                text = text
            )
        }
        return handleResponse {
            // For guests uid is null, so only the body carries the guest identity.
            api.sendSupportMessage(userId = uid, body = body)
        }
    }
}
