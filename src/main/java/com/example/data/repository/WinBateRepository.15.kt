/*
 * Wraps the rewards and favorites endpoints of the API and keeps the session in step with what the
 * server returns. Favorite calls need a restored user with a non-blank id. Without one they do
 * nothing, and any error leaves them quiet. Target calls turn every failure into an ApiException.
 * A parsed success sets a shared flag that isLiveApi reports.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.ClaimTargetRequest
import com.example.data.model.ClaimTargetResult
import com.example.data.model.FavoriteSyncRequest
import com.example.data.model.PlayerTargetsData
import com.example.util.RewardsTargetsParser

/**
 * The api parameter defaults to apiClient.api, so a different api can be passed in while errors
 * are still parsed by apiClient.
 */
class WinBateRepository(
    private val sessionManager: SessionManager = SessionManager,
    private val apiClient: ApiClient,
    internal val api: WinBateApi = apiClient.api
) {

    data class BalanceRefreshResult(
        val success: Boolean,
        val balance: Double,
        val isServerSuccess: Boolean,
        val errorMessage: String? = null
    )

    data class SpinClaimSubmission(
        val claimId: String = "",
        val transactionId: String = ""
    )

    // Set once a rewards request has been answered by the live API.
    private var isLiveApiActive: Boolean = false

    /**
     * The flag only ever turns true, after a parsed target answer, and nothing here resets it.
     */
    fun isLiveApi(): Boolean = isLiveApiActive

    /**
     * Returns an empty set when there is no user, the id is null or blank, the call fails or
     * throws, or the body lacks success true.
     */
    suspend fun fetchRemoteFavorites(): Set<String> {
        val user = sessionManager.restoredUser() ?: return emptySet()
        val userId = user.id ?: return emptySet()
        if (userId.isBlank()) return emptySet()

        return try {
            val response = api.getPlayerFavorites(userId = userId, id = userId)
            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                val ids = body.data?.resolvedIds ?: emptySet()
                // An empty answer is still returned but leaves the session's stored favorites
                // untouched.
                if (ids.isNotEmpty()) {
                    sessionManager.mergeFavoriteGameIds(ids)
                }
                ids
            } else {
                emptySet()
            }
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Sends the changed game together with the whole current favorite set, and ignores the
     * response.
     */
    suspend fun syncFavoriteGame(gameId: String, isFavorite: Boolean, allFavoriteIds: Set<String>) {
        val user = sessionManager.restoredUser() ?: return
        val userId = user.id ?: return
        if (userId.isBlank()) return
        try {
            api.syncPlayerFavorite(
                id = userId,
                request = FavoriteSyncRequest(
                    userId = userId,
                    gameId = gameId,
                    isFavorite = isFavorite,
                    favoriteGameIds = allFavoriteIds.toList()
                )
            )
        } catch (_: Exception) {
            // Sync failures are ignored.
        }
    }

    suspend fun getPlayerTargets(quickFilter: String = "all"): PlayerTargetsData {
        return try {
            val response = api.getPlayerTargets(quickFilter = quickFilter)
            if (!response.isSuccessful) {
                throw apiClient.parseApiError(response.errorBody()?.string(), response.code())
            }
            val raw = response.body()?.string()
            val parsed = RewardsTargetsParser.parsePlayerTargets(raw, quickFilter)
                ?: throw ApiException(response.code(), "Invalid rewards response from server.")
            // Set only after parsing yields data, so a non-2xx reply or an unparseable body leaves
            // the flag unchanged.
            isLiveApiActive = true
            parsed
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(-1, e.localizedMessage ?: "Unable to load missions right now.")
        }
    }

    suspend fun claimMissionTarget(
        targetId: String,
        targetType: String = "MISSION"
    ): ClaimTargetResult {
        return try {
            val response = api.claimPlayerTarget(
                request = ClaimTargetRequest(
                    targetId = targetId,
                    targetType = targetType
                )
            )
            // The error body is parsed too, because the parser receives httpOk and the status code
            // to decide success.
            val raw = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }
            val result = RewardsTargetsParser.parseClaimTargetResponse(
                raw = raw,
                httpOk = response.isSuccessful,
                statusCode = response.code()
            )
            // A failed result becomes an ApiException with the parser's error, or a fixed fallback
            // message when there is none.
            if (!result.success) {
                throw ApiException(
                    response.code(),
                    result.error ?: "পুরস্কার সংগ্রহ ব্যর্থ হয়েছে।"
                )
            }
            isLiveApiActive = true
            // The session balance changes only when the server reports a new one.
            result.newBalance?.let { sessionManager.updateBalance(it) }
            result
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(
                -1,
                e.localizedMessage ?: "নেটওয়ার্ক ত্রুটি। আবার চেষ্টা করুন।"
            )
        }
    }

}
