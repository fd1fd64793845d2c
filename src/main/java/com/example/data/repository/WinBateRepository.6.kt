/*
 * Launches a casino game through the API and returns the launch URL, or throws an ApiException.
 * The request is built from the session's user and language and sent once; if that answer holds no
 * usable URL and the status is not 401 or 403, a second request may be sent. The status code and
 * error message of the last attempt become the thrown exception.
 */
package com.example.data.repository

import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.util.GameLaunchUtils

class WinBateRepository(
    private val sessionManager: SessionManager,
    private val api: WinBateApi
) {
    /**
     * Set to true only after a launch returns a URL; nothing in this class ever sets it back to
     * false.
     */
    var isLiveApiActive: Boolean = false

    /**
     * Launches a casino game and returns its launch URL. When the first answer holds no usable URL,
     * one retry is made with an alternate vendor and the raw game id as game code.
     */
    @Throws(ApiException::class)
    suspend fun launchCasinoGame(
        gameId: String,
        vendorCode: String,
        gameCode: String,
        provider: String,
        gameTitle: String
    ): String {
        // When no user is restored, the player id and currency go into the request as null.
        val user = sessionManager.restoredUser()
        val currentLang = sessionManager.languageState.value

        val primaryRequest = GameLaunchUtils.buildCasinoLaunchRequest(
            gameId = gameId,
            vendorCode = vendorCode,
            gameCode = gameCode,
            provider = provider,
            gameTitle = gameTitle,
            playerId = user?.id,
            playerCurrency = user?.currency,
            language = currentLang
        )

        val requestedVendorCode = primaryRequest.vendorCode
        val requestedProvider = primaryRequest.provider
        // When the built request carries no game code, this falls back to gameId, and then the
        // gameId check alone cannot trigger a retry.
        val requestedGameCode = primaryRequest.gameCode ?: gameId

        var lastApiErrorMessage: String? = null
        var lastLaunchError: String? = null
        var lastHttpStatus: Int = -1

        try {
            val response = api.launchCasinoGame(primaryRequest)
            lastHttpStatus = response.code()
            // A failed response's error body is parsed as well, so its error text can be reported.
            val raw = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }

            val parsed = GameLaunchUtils.parseLaunchResponse(raw)
            if (response.isSuccessful && parsed.success && !parsed.launchUrl.isNullOrBlank()) {
                isLiveApiActive = true
                return parsed.launchUrl
            }

            lastApiErrorMessage = parsed.error

            // Authorization failures are not retried.
            if (lastHttpStatus != 401 && lastHttpStatus != 403) {
                // Lowercasing and stripping non-alphanumerics makes, for example, "Yellow-Bat" and
                // "yellow bat" both become "yellowbat".
                val requestedVendorCodeKey = requestedVendorCode.orEmpty()
                    .lowercase()
                    .replace(Regex("[^a-z0-9]"), "")

                // A provider that differs from the vendor code wins; otherwise the two spellings
                // swap, so vendor "yb" with no provider retries as "Yellow Bat".
                val alternateVendor = when {
                    !requestedProvider.isNullOrBlank() &&
                        !requestedProvider.equals(requestedVendorCode, ignoreCase = true) -> requestedProvider
                    requestedVendorCodeKey == "yellowbat" -> "YB"
                    requestedVendorCodeKey == "yb" -> "Yellow Bat"
                    else -> null
                }

                // With no alternate vendor, a retry still runs when the game code differs from
                // gameId, changing only the game code.
                if (alternateVendor != null || requestedGameCode != gameId) {
                    val attemptWithAlternateVendor = primaryRequest.copy(
                        vendorCode = alternateVendor ?: requestedVendorCode,
                        gameCode = gameId
                    )
                    val retryResponse = api.launchCasinoGame(attemptWithAlternateVendor)
                    lastHttpStatus = retryResponse.code()
                    val retryRaw = if (retryResponse.isSuccessful) {
                        retryResponse.body()?.string()
                    } else {
                        retryResponse.errorBody()?.string()
                    }
                    val retryParsed = GameLaunchUtils.parseLaunchResponse(retryRaw)
                    if (retryResponse.isSuccessful && retryParsed.success && !retryParsed.launchUrl.isNullOrBlank()) {
                        isLiveApiActive = true
                        return retryParsed.launchUrl
                    }

                    // A blank retry error keeps the first attempt's message.
                    if (!retryParsed.error.isNullOrBlank()) {
                        lastApiErrorMessage = retryParsed.error
                    }
                }
            }
        } catch (apiEx: ApiException) {
            // Rethrown as is so it is not wrapped again by the general handler and keeps its own
            // status code.
            throw apiEx
        } catch (e: Exception) {
            // Any other failure, such as a network error, is reported with status -1.
            throw ApiException(-1, e.localizedMessage ?: "Unable to connect to game server. Please check your internet.")
        }

        lastLaunchError = lastApiErrorMessage ?: "Unable to launch this game right now. Please try again."

        throw ApiException(lastHttpStatus, lastLaunchError)
    }

}
