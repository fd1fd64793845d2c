/*
 * Wraps the remote API so that every call goes through handleResponse, which runs the request on
 * the IO dispatcher, unwraps the success envelope and turns every failure into an ApiException.
 * Each public method then chooses its own fallback: config falls back to the preview defaults,
 * version falls back to null, and casino home falls back to a second provider. Any successful call
 * sets isLiveApiActive to true, and only a failed config call sets it back to false. The preview
 * fields hold mutable copies of the seed lists.
 */
package com.example.data.repository

import android.util.Base64
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.ActiveVendor
import com.example.data.model.AddCardRequest
import com.example.data.model.ApiResponse
import com.example.data.model.AppConfig
import com.example.data.model.AppVersionInfo
import com.example.data.model.AuthResult
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.CasinoLobbyData
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.ClaimTargetRequest
import com.example.data.model.ClaimTargetResult
import com.example.data.model.CreateDepositRequest
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FavoriteSyncRequest
import com.example.data.model.FundingRequest
import com.example.data.model.GatewayDepositRequest
import com.example.data.model.GatewayDepositResponse
import com.example.data.model.GatewayPayoutRequest
import com.example.data.model.GatewayPayoutResponse
import com.example.data.model.HomeSection
import com.example.data.model.LedgerEntry
import com.example.data.model.LoginRequest
import com.example.data.model.PaymentChannel
import com.example.data.model.PlayerTargetsData
import com.example.data.model.QuickBetRequest
import com.example.data.model.QuickBetResult
import com.example.data.model.RegisterRequest
import com.example.data.model.SavedCard
import com.example.data.model.SecurityActionRequest
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.data.model.SendSupportMessageRequest
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookData
import com.example.data.model.SportsbookProvider
import com.example.data.model.SupportSendResponse
import com.example.data.model.SupportThreadData
import com.example.data.model.TurnoverStatus
import com.example.data.model.Wallet
import com.example.data.preview.PreviewData
import com.example.util.CasinoJsonParser
import com.example.util.GameLaunchUtils
import com.example.util.ProviderUtils
import com.example.util.RewardsTargetsParser
import com.example.util.SportsbookUtils
import com.example.util.SupportCatalog
import com.example.util.ValidationUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

class WinBateRepository(
    val sessionManager: SessionManager,
    val apiClient: ApiClient
) {
    internal val api: WinBateApi = apiClient.api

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
                // Turn the error body (or a 2xx body's own error) into an ApiException
                throw apiClient.errorOf(response)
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

    private suspend fun getCasinoHomeFetchOnce(prov: String?): CasinoHomeData? {
        return try {
            val parsed = withContext(Dispatchers.IO) {
                api.fetchCasinoHomeParsed(prov)
            } ?: return null
            isLiveApiActive = true
            parsed
        } catch (e: Exception) {
            null
        }
    }

    // ==========================================
    // AUTHENTICATION & SESSION
    // ==========================================
    suspend fun login(request: LoginRequest): AuthResult {
        return try {
            val response = api.login(request)
            val body = response.body()

            if (response.isSuccessful && body != null && body.success) {
                val result = body.data ?: throw ApiException(
                    statusCode = response.code(),
                    errorMessage = "Empty login response"
                )

                val setCookieValues = response.headers().values("Set-Cookie")
                val sessionCookie = setCookieValues
                    .firstOrNull { it.contains("ps_player_session=") }
                    ?.substringAfter("ps_player_session=")
                    ?.substringBefore(";")

                val resolvedUser = result.resolvedUser
                val token = result.token?.takeIf { it.isNotBlank() }
                    ?: if (sessionCookie != null) sessionCookie
                    else "wb_live_token_${resolvedUser?.id ?: System.currentTimeMillis()}"
                val loginName = request.username ?: request.identifier ?: resolvedUser?.username ?: ""

                sessionManager.saveSession(token, resolvedUser, result.wallet, sessionCookie, loginName, request.password)
                sessionManager.saveCredentials(loginName, request.password)

                isLiveApiActive = true
                result.copy(user = resolvedUser, token = token)
            } else {
                throw apiClient.errorOf(response)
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
                val activeToken = sessionManager.getToken() ?: "wb_cached_token_${System.currentTimeMillis()}"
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
                    statusCode = -1,
                    errorMessage = e.localizedMessage ?: "Unable to connect to WinBate server. Please check your internet."
                )
            }
        }
    }

    suspend fun register(request: RegisterRequest): AuthResult {
        return try {
            val response = api.register(request)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.success) {
                throw apiClient.errorOf(response)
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
                cookie = cookieValue,
                username = request.username,
                password = request.password
            )

            // Save credentials
            sessionManager.saveCredentials(request.username, request.password)

            isLiveApiActive = true
            authResult.copy(user = resolvedUser, token = resolvedToken)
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
            authResult.copy(user = resolvedUser)
        } catch (e: Exception) {
            // Restore flow: use local stored profile or load from sandbox defaults
            AuthResult(
                user = sessionManager.restoredUser() ?: PreviewData.defaultUser,
                wallet = sessionManager.restoredWallet() ?: previewWallet,
                token = sessionManager.getToken()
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

    /*
     * Finds a casino lobby game list by trying a chain of queries and returning the first one that
     * yields games. The filters are normalised first. The chain then tries the provider, the fallback
     * provider, the same two names as vendor codes, the home sections, and a filtered search. It ends
     * with one delayed retry, and if every step is empty it returns the first primary response.
     */
    // ── Games ──
    suspend fun getCasinoLobby(
        category: String?,
        provider: String?,
        search: String?,
        fallbackProvider: String? = null
    ): CasinoLobbyData {
        // "ALL" and "hot" both mean no category, so " Hot " becomes null and the category filter
        // is dropped.
        val cat = category
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) && !it.equals("hot", ignoreCase = true) }

        val prov = provider
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) }

        // A fallback equal to the provider, ignoring case, is dropped so the same query is not
        // sent twice.
        val fallback = fallbackProvider
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) && !it.equals(prov, ignoreCase = true) }

        val srch = search?.trim()?.takeIf { it.isNotBlank() }

        val primary = fetchLobby(srch = srch, qCat = cat, qProv = prov)
        // Without a provider there is nothing to fall back across, so an empty primary result is
        // still returned.
        if (primary.resolvedGames.isNotEmpty() || prov == null) return primary

        if (fallback != null) {
            val fb = fetchLobby(srch = srch, qCat = cat, qProv = fallback)
            if (fb.resolvedGames.isNotEmpty()) return fb
        }

        // The provider name is retried as a vendor code, with the provider filter cleared.
        val byVendor = fetchLobby(srch = srch, qCat = cat, qProv = null, qVendor = prov)
        if (byVendor.resolvedGames.isNotEmpty()) return byVendor
        if (fallback != null) {
            val fbVendor = fetchLobby(srch = srch, qCat = cat, qProv = null, qVendor = fallback)
            if (fbVendor.resolvedGames.isNotEmpty()) return fbVendor
        }

        getCasinoHome(prov, fallback)?.let { home ->
            val fromHome = if (cat != null) {
                // Sections are keyed by the lowercased category, so "Slots" reads section "slots".
                home.sections[cat.lowercase()]?.games.orEmpty()
            } else {
                // Without a category all sections are merged, and a game listed in several
                // sections is kept once by id.
                home.sections.values
                    .flatMap { section -> section.games }
                    .distinctBy { it.id }
            }
            if (fromHome.isNotEmpty()) {
                return CasinoLobbyData(
                    fromHome.size,
                    1,
                    emptyList(),
                    "home_provider_fallback",
                    fromHome
                )
            }
        }

        // Without a category, look the provider up through search and keep the games of either provider
        if (cat == null) {
            // The search uses the fallback name when there is one, but it keeps games matching
            // either provider.
            val searchProvider = searchCasinoGames(fallback ?: prov)
                .filter { game ->
                    ProviderUtils.matchesVendor(game.provider, game.vendorCode, prov) ||
                        (fallback != null &&
                            ProviderUtils.matchesVendor(game.provider, game.vendorCode, fallback))
                }
            if (searchProvider.isNotEmpty()) {
                return CasinoLobbyData(
                    searchProvider.size,
                    1,
                    emptyList(),
                    "search_provider_fallback",
                    searchProvider
                )
            }
        }

        // The code waits 350 ms, then retries the provider and fallback queries once.
        delay(350)
        val retry = fetchLobby(srch = srch, qCat = cat, qProv = prov)
        if (retry.resolvedGames.isNotEmpty()) return retry
        if (fallback != null) {
            val retryFb = fetchLobby(srch = srch, qCat = cat, qProv = fallback)
            if (retryFb.resolvedGames.isNotEmpty()) return retryFb
        }
        return primary
    }

    /*
     * Fetches casino lobby, vendor and search data from the remote API, parses the raw body text with
     * shared utilities, and returns model objects. Each public call turns failures into an empty or
     * null result instead of throwing. Any call that parses at least one game or vendor sets the
     * shared isLiveApiActive flag, which nothing here resets.
     */
    // Returns an empty lobby when the request fails or is unsuccessful
    private suspend fun fetchLobby(
        srch: String?,
        qCat: String?,
        qProv: String?,
        qVendor: String? = null
    ): CasinoLobbyData {
        return try {
            // The API takes category, provider, search, the platform string and vendor in that
            // order, which differs from this method's parameter order.
            val resp = api.getCasinoLobby(
                qCat,
                qProv,
                srch,
                "mobile",
                qVendor
            )
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
                if (parsed.resolvedGames.isNotEmpty()) {
                    isLiveApiActive = true
                }
                // Only when dedupeRegionalVariants shrinks the list is a copy built: count set to
                // the new size, data holding the shorter list and games null. For example, 12
                // parsed games with 2 dropped gives a copy holding 10.
                val deduplicated = com.example.util.HomeCatalogUtils.dedupeRegionalVariants(parsed.resolvedGames)
                if (deduplicated.size != parsed.resolvedGames.size) {
                    parsed.copy(
                        count = deduplicated.size,
                        data = deduplicated,
                        games = null
                    )
                } else {
                    parsed
                }
            } else {
                // A failed status and a thrown error both yield this zeroed lobby,
                // indistinguishable from a genuinely empty one.
                CasinoLobbyData(0, 0, emptyList(), games = emptyList())
            }
        } catch (e: Exception) {
            CasinoLobbyData(0, 0, emptyList(), games = emptyList())
        }
    }

    /**
     * Loads the full mobile lobby; returns null when the call fails or yields no games.
     */
    suspend fun getCasinoLobbyLive(): List<CasinoGame>? {
        return try {
            // No filters are sent, and the vendor argument falls back to the API declaration's
            // default.
            val resp = api.getCasinoLobby(null, null, null, "mobile")
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
                // An empty parse returns null, just like a failure.
                if (parsed.resolvedGames.isNotEmpty()) {
                    isLiveApiActive = true
                    parsed.resolvedGames
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Maps the active casino vendors to Vendor entries
     */
    suspend fun getCasinoVendors(): List<com.example.data.model.Vendor> {
        val rawList = getActiveCasinoVendors()
        // Only code and name carry over.
        return rawList.map { com.example.data.model.Vendor(it.code, it.name) }
    }

    suspend fun getActiveCasinoVendors(): List<ActiveVendor> {
        return try {
            val resp = api.getCasinoVendors()
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val list = com.example.util.SportsbookUtils.parseCasinoVendors(rawStr)
                // An empty list is still returned normally but leaves the flag unchanged.
                if (list.isNotEmpty()) {
                    isLiveApiActive = true
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun searchCasinoGames(query: String): List<CasinoGame> {
        // A whitespace-only query such as "  " returns empty before any network call.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return try {
            val resp = api.searchCasinoGames(q)
            if (!resp.isSuccessful) return emptyList()
            // A missing body becomes an empty string, which the blank check stops before parsing.
            val rawStr = resp.body()?.string()?.trim().orEmpty()
            if (rawStr.isBlank()) return emptyList()
            val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
            if (parsed.resolvedGames.isNotEmpty()) isLiveApiActive = true
            parsed.resolvedGames
        } catch (e: Exception) {
            emptyList()
        }
    }

    /*
     * Launches a casino game through the API and returns the launch URL, or throws an ApiException.
     * The request is built from the session's user and language and sent once; if that answer holds no
     * usable URL and the status is not 401 or 403, a second request may be sent. The status code and
     * error message of the last attempt become the thrown exception.
     */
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
            userId = user?.id,
            currency = user?.currency,
            lang = currentLang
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

            lastApiErrorMessage = parsed.errorMessage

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
                    if (!retryParsed.errorMessage.isNullOrBlank()) {
                        lastApiErrorMessage = retryParsed.errorMessage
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

    /*
     * Fetches sportsbook provider lists and launch URLs from the WinBate API, and falls back to
     * preview content when fetching sportsbook data fails. Provider launches take one of two paths:
     * Altenar providers get a URL composed locally from the restored user id, while other providers go
     * through a backend launch request whose raw body is parsed and checked. A nonempty provider list
     * or a successful backend launch sets a shared live-API flag for the repository's lifetime. Launch
     * failures surface as ApiException, whereas list and data fetches swallow errors and return empty
     * or preview results.
     */
    /**
     * Returns an empty list on an unsuccessful HTTP status or any thrown exception, so callers
     * cannot tell a failure from a genuinely empty catalogue.
     */
    suspend fun getSportsbookProviders(): List<SportsbookProvider> {
        return try {
            val response = api.getSportsbookProviders()
            if (response.isSuccessful) {
                // A missing body reaches the parser as null, and only a nonempty parse result
                // marks the live API active.
                SportsbookUtils.parseSportsbookProviders(response.body()?.string())
                    .also { providers -> if (providers.isNotEmpty()) isLiveApiActive = true }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun launchSportsbookProvider(provider: SportsbookProvider): String {
        // The user may be absent when no session is restored, in which case userId is null and is
        // passed on as null.
        val user = sessionManager.restoredUser()
        val userId = user?.id
        val language = sessionManager.languageState.value

        // Altenar provider — compose the integration URL locally.
        if (SportsbookUtils.isAltenarProvider(provider)) return resolveAltenarLaunchUrl(userId)

        // Other providers — request a launch URL from the backend.
        val request = SportsbookUtils.buildNexxLaunchRequest(provider, userId, language)

        try {
            val response = api.launchCasinoGame(request)

            // Error bodies are parsed too, so an error message in a non-2xx response can become
            // the exception message.
            val rawBody = if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }
            val launch = GameLaunchUtils.parseLaunchResponse(rawBody)
            val launchUrl = launch.launchUrl

            // All three checks must pass; for example, a 200 response whose success flag is true
            // but whose URL is blank still throws, carrying code 200.
            if (!response.isSuccessful || !launch.success || launchUrl.isNullOrBlank()) {
                // The parsed error wins; otherwise a generic message names the provider, or uses
                // "Sportsbook" if the provider's name is blank.
                val message = launch.errorMessage
                    ?: "Unable to launch ${provider.name.ifBlank { "Sportsbook" }} right now."
                throw ApiException(response.code(), message)
            }

            isLiveApiActive = true
            return launchUrl
        } catch (e: ApiException) {
            // Rethrown unchanged so that the status-coded exception from above is not rewrapped by
            // the generic handler below.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network or parsing error, is reported with code -1 and
            // its localized message when one exists.
            throw ApiException(-1, e.localizedMessage ?: "Unable to connect to sportsbook server.")
        }
    }

    /**
     * Skips provider selection and always builds the Altenar URL for the restored user.
     */
    suspend fun launchSportsbook(): String =
        resolveAltenarLaunchUrl(sessionManager.restoredUser()?.id)

    private suspend fun resolveAltenarLaunchUrl(userId: String?): String {
        return SportsbookUtils.buildAltenarLaunchUrl(userId)
    }

    /**
     * Serves a fully offline sportsbook page using a data URI.
     */
    private fun getDemoSportsbookUrl(): String {
        // Static markup for the offline page; it is encoded whole, so any edit here changes the
        // resulting URI.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style>
              body { margin: 0; padding: 16px; background: #070D1E; color: #FFFFFF; font-family: sans-serif; }
              .header { font-size: 20px; font-weight: bold; color: #F59E0B; margin-bottom: 12px; }
              .match-box { background: #0E162E; border: 1px solid rgba(255,255,255,0.08); border-radius: 12px; padding: 14px; margin-bottom: 12px; }
              .sport { font-size: 12px; color: #94A3B8; text-transform: uppercase; }
              .teams { font-size: 16px; font-weight: bold; margin: 6px 0; }
              .odds-row { display: flex; gap: 8px; margin-top: 10px; }
              .odd-btn { flex: 1; background: #142247; border: 1px solid rgba(245,158,11,0.4); border-radius: 8px; padding: 8px; text-align: center; color: #F59E0B; font-weight: bold; }
              .badge { display: inline-block; background: rgba(16, 185, 129, 0.2); color: #10B981; font-size: 10px; font-weight: bold; padding: 2px 8px; border-radius: 999px; }
            </style>
            </head>
            <body>
              <div class="header">⚡ Live In-Play Sportsbook</div>
              <div class="match-box">
                <span class="badge">LIVE • 14.2 Overs</span>
                <div class="sport">BPL Cricket</div>
                <div class="teams">Dhaka Dominators vs Chattogram Challengers</div>
                <div class="odds-row">
                  <div class="odd-btn">1: 1.85</div>
                  <div class="odd-btn">2: 2.05</div>
                </div>
              </div>
              <div class="match-box">
                <span class="badge">UPCOMING • 18:30</span>
                <div class="sport">BPL Cricket</div>
                <div class="teams">Fortune Barishal vs Sylhet Strikers</div>
                <div class="odds-row">
                  <div class="odd-btn">1: 1.72</div>
                  <div class="odd-btn">2: 2.15</div>
                </div>
              </div>
              <div class="match-box">
                <span class="badge">UPCOMING • 20:00</span>
                <div class="sport">UEFA Champions League</div>
                <div class="teams">Real Madrid vs Barcelona</div>
                <div class="odds-row">
                  <div class="odd-btn">1: 2.10</div>
                  <div class="odd-btn">X: 3.40</div>
                  <div class="odd-btn">2: 3.10</div>
                </div>
              </div>
            </body>
            </html>
        """.trimIndent()
        // NO_WRAP keeps the Base64 text on one line, which the single-line data URI needs.
        val encoded = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
        return "data:text/html;charset=utf-8;base64,$encoded"
    }

    suspend fun getSportsbookData(): SportsbookData {
        return try {
            // Any exception from the API call or from handleResponse yields the default preview
            // events with previewBets instead of propagating.
            handleResponse { api.getSportsbookData() }
        } catch (e: Exception) {
            SportsbookData(PreviewData.defaultSportsEvents, previewBets)
        }
    }

    /*
     * Places quick bets and loads payment channels through the API, and falls back to in-memory
     * preview state when a call fails. A successful bet pushes the returned wallet to the session
     * manager and copies it into the preview wallet, so a later fallback debits from the latest known
     * balance. The bet fallback updates the preview wallet, the bet list and the ledger together.
     */
    /**
     * Quick bet slip placement through the API. If that fails, the preview fallback dents the
     * wallet, registers the sports bet and creates a BET_DEBIT ledger entry locally.
     */
    suspend fun placeQuickBet(eventId: String, selection: String, stake: Double, odds: Double): QuickBetResult {
        try {
            val result = handleResponse { api.placeQuickBet(QuickBetRequest(eventId, selection, stake, odds)) }
            // When the response carries no updated wallet, both the session and the preview wallet
            // keep their previous values.
            result.updatedWallet?.let {
                sessionManager.updateWallet(it)
                previewWallet = it
            }
            return result
        } catch (e: Exception) {
            // offline fallback
        }
        
        // Run preview fallback bet slip placement
        val maxDebit = stake
        // The balance floors at zero: cash 120 with stake 80 gives 40, and cash 50 with stake 80
        // gives 0.0.
        val newBalance = (previewWallet.cashBalance - maxDebit).coerceAtLeast(0.0)
        previewWallet = previewWallet.copy(cashBalance = newBalance)
        // The session manager gets the debited wallet before the bet is recorded.
        sessionManager.updateWallet(previewWallet)

        // The potential return is stake times odds, so a stake of 10 at odds 2.5 gives 25.0.
        val newBet = SportsBet(
            id = "bet_${System.currentTimeMillis()}",
            eventId = eventId,
            matchName = "Match Bet ($selection)",
            selection = selection,
            odds = odds,
            stake = stake,
            potentialPayout = stake * odds,
            status = "PENDING",
            createdAt = "2026-11-03T10:00:00.000Z"
        )
        // The ledger entry's resultingBalanceDebit uses the same newBalance, so it matches the
        // wallet returned below.
        previewBets.add(0, newBet)

        // Add to ledger as BET_DEBIT
        previewLedger.add(0, LedgerEntry(
            id = "le_${System.currentTimeMillis()}",
            amount = maxDebit,
            currency = "BDT",
            transferType = "BET_DEBIT",
            reason = "Quick bet on $selection",
            resultingBalanceDebit = newBalance,
            timestamp = "2026-11-03T10:00:00.000Z"
        ))

        // Return successful QuickBetResult
        return QuickBetResult(newBet, previewWallet)
    }

    /**
     * User payment channels.
     * API errors are rethrown; any other failure falls back to the preview channels.
     */
    @Throws(ApiException::class)
    suspend fun getPaymentChannels(): List<PaymentChannel> {
        // The ApiException clause comes first, so those errors reach the caller instead of the
        // preview fallback.
        return try {
            handleResponse { api.getPaymentChannels() }
        } catch (e: ApiException) {
            throw e // Don't swallow API errors for this one.
        } catch (e: Exception) {
            // Fall back to the preview payment channels.
            PreviewData.defaultPaymentChannels
        }
    }

    /*
     * Sends gateway deposit and payout requests for the player restored from the session, and turns
     * every failure into an ApiException. Both methods read the session user first and throw a 401
     * before any network call if there is none. A successful call sets isLiveApiActive to true, and a
     * payout also lowers the locally stored cash balance. Error bodies go through
     * ApiClient.parseApiError, and any other exception is rewrapped with code -1.
     */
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
                method = method,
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
                method = method,
                accountNumber = cleanPhone,
                accountName = accountName.takeIf { it.isNotBlank() } ?: user.name.takeIf { it.isNotBlank() } ?: user.username ?: "Player",
                playerId = user.id,
                description = "WinBate App Payout"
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

    /*
     * Each submit method first tries the remote API, then, on a non-API failure, builds a PENDING
     * FundingRequest from the request fields and the restored session user, with fixed fallback values
     * when no user is restored. Local entries share one in-memory list. Only a failed withdrawal also
     * changes state: it lowers the in-memory wallet's cash balance and hands the result to the session
     * manager, while failed deposits leave the balance untouched.
     */
    /**
     * Submits deposit and withdrawal requests through the shared response handler, and falls back to
     * a local preview entry when the remote call fails with anything other than an [ApiException].
     */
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

    /*
     * Wraps WinBateApi calls for funding requests, turnover, ledger, password change and logout. The
     * read methods pass an ApiException on to the caller but turn any other exception into a fallback
     * value, so callers see server-reported errors but not transport failures. changePassword has no
     * fallback, and logout always ends by clearing the session in SessionManager.
     */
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
                throw apiClient.errorOf(response)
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
        // A 2xx reply whose body says success=false failed too, with the body's own message.
        if (response.body()?.success == false) throw apiClient.errorOf(response)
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

    /*
     * Keeps an in-memory preview wallet, ledger and funding-request list, and sends saved-card calls
     * to the remote API. Every card call first reads the restored user from SessionManager and throws
     * a 401 ApiException when there is none, so a session must be restored before these calls are
     * made. Adding and deleting a card follow one pattern: read the body once, treat a 2xx reply whose
     * "success" is false as an error, map non-2xx replies through ApiClient.parseApiError, and wrap
     * any other exception with status -1. simulateDepositApproval changes only the in-memory preview
     * state and never calls the API.
     */
    // ──────────────────────────────────────────────────────────
    // NATIVE PREVIEW MODE DATA
    // ──────────────────────────────────────────────────────────

    /**
     * The wallet is credited and a ledger entry is added even when no request matches requestId;
     * only the status update depends on a match. For example, a cash balance of 1100.0 with an
     * amount of 400.0 gives a cash balance of 1500.0.
     */
    fun simulateDepositApproval(requestId: String, amount: Double) {
        val index = previewFundingRequests.indexOfFirst { it.id == requestId }
        if (index != -1) {
            val updated = previewFundingRequests[index].copy(
                status = "APPROVED",
                processedAt = "2026-11-03T10:05:00.000Z"
            )
            previewFundingRequests[index] = updated
        }
        // Add cash to previewWallet
        val balanceAfter = previewWallet.cashBalance + amount
        previewWallet = previewWallet.copy(cashBalance = balanceAfter)

        // Inserting at the head keeps the list newest first. The id comes from the clock, so two
        // calls in the same millisecond produce the same id.
        previewLedger.add(
            0,
            LedgerEntry(
                id = "le_${System.currentTimeMillis()}",
                amount = amount,
                currency = "BDT",
                transferType = "CASH_DEPOSIT",
                reason = "Deposit approved",
                resultingBalanceCredit = balanceAfter,
                timestamp = "2026-11-03T10:05:00.000Z"
            )
        )
    }

    // ──────────────────────────────────────────────────────────
    // SAVED CARDS ROUTINES
    // ──────────────────────────────────────────────────────────
    suspend fun getSavedCards(): List<SavedCard> {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId != null) {
            // Reached only when both the user and its id are non-null; decoding and errors are
            // handled by handleResponse.
            return handleResponse { api.getSavedCards(userId) }
        }
        // A missing user and a user with a null id both end here with status 401.
        throw ApiException(401, "Please log in to view your saved cards.")
    }

    suspend fun addSavedCard(method: String, accountNumber: String, label: String): String {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId == null) {
            throw ApiException(401, "Please log in to add a card.")
        }
        // The number is normalized before it is put into the request, so the server receives the
        // sanitized form and not the raw input.
        val normalizedPhone = ValidationUtils.sanitizeBdPhoneNumber(accountNumber)
        try {
            val req = AddCardRequest(userId, method, normalizedPhone, label.trim())
            val response = api.addSavedCard(req)
            // The body can be read only once, so it is kept as a string, and a null body becomes
            // an empty string.
            val bodyStr = response.body()?.string() ?: ""

            if (response.isSuccessful) {
                if (bodyStr.isNotBlank()) {
                    val jsonObj = JSONObject(bodyStr)
                    // Because optBoolean defaults to true, a missing "success" field counts as
                    // success and only an explicit false throws. The error text is taken from
                    // "error", then from "message", then from a fixed fallback.
                    if (!jsonObj.optBoolean("success", true)) {
                        val errBody = jsonObj.optString("error").ifBlank { jsonObj.optString("message") }
                        throw ApiException(response.code(), errBody.ifBlank { "Failed to save card." })
                    }
                    isLiveApiActive = true
                    // The server's "message" is returned when present; otherwise a fixed success
                    // text is returned.
                    return jsonObj.optString("message").ifBlank { "কার্ড সফলভাবে সংরক্ষণ করা হয়েছে!" }
                }
                isLiveApiActive = true
                return "কার্ড সফলভাবে সংরক্ষণ করা হয়েছে!"
            } else {
                val errStr = response.errorBody()?.string()
                // Non-2xx replies use the error body, which may be null, together with the HTTP
                // code.
                throw apiClient.parseApiError(errStr, response.code())
            }
        } catch (e: ApiException) {
            // ApiExceptions are rethrown unchanged so the general catch below does not rewrap them
            // with status -1.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error or malformed JSON, becomes status -1.
            throw ApiException(
                statusCode = -1,
                errorMessage = e.localizedMessage ?: "Unable to connect to WinBate cards service."
            )
        }
    }

    suspend fun deleteSavedCard(cardId: String): String {
        val user = sessionManager.restoredUser()
        val userId = user?.id
        if (userId == null) {
            throw ApiException(401, "Please log in to manage saved cards.")
        }
        try {
            // The card id and the session user id are both sent.
            val response = api.deleteSavedCard(cardId, userId)
            val bodyStr = response.body()?.string() ?: ""

            if (response.isSuccessful) {
                if (bodyStr.isNotBlank()) {
                    val jsonObj = JSONObject(bodyStr)
                    // Uses the same success check as adding a card: only an explicit false fails,
                    // and the error text falls back from "error" to "message" to a fixed string.
                    if (!jsonObj.optBoolean("success", true)) {
                        val errBody = jsonObj.optString("error").ifBlank { jsonObj.optString("message") }
                        throw ApiException(response.code(), errBody.ifBlank { "Failed to delete card." })
                    }
                    isLiveApiActive = true
                    return jsonObj.optString("message").ifBlank { "কার্ডটি সফলভাবে মুছে ফেলা হয়েছে।" }
                }
                isLiveApiActive = true
                return "কার্ডটি সফলভাবে মুছে ফেলা হয়েছে।"
            } else {
                val errStr = response.errorBody()?.string()
                throw apiClient.parseApiError(errStr, response.code())
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // As in addSavedCard, exceptions that are not ApiException become status -1 with a
            // connection message.
            throw ApiException(
                statusCode = -1,
                errorMessage = e.localizedMessage ?: "Unable to connect to WinBate cards service."
            )
        }
    }

    /*
     * Runs Security Center actions for the user restored from the session and turns every failure into
     * an ApiException. Each call reads the user id first and throws 401 before any request when no
     * user is restored. The two action methods post a SecurityActionRequest that differs only by
     * action name and fields, and they share one success rule and one error mapping. A successful
     * action marks the live API as active.
     */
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

    /*
     * Wraps the security and support API calls around the current session. disable3fa needs a restored
     * user with an id, and it turns every failure into an ApiException. The support methods choose
     * either the signed-in user or a guest identity and hand the call to handleResponse. A guest is
     * identified by the session manager's guest support id, created on first use, plus an optional
     * phone.
     */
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
            // The same uid is sent as both the x-user-id header and userId.
            api.getSupportThread(
                headerUserId = uid,
                userId = uid,
                username = u.username,
                userPhone = u.phone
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
                userPhone = u.phone,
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
            api.sendSupportMessage(headerUserId = uid, request = body)
        }
    }

    /*
     * Wraps the rewards and favorites endpoints of the API and keeps the session in step with what the
     * server returns. Favorite calls need a restored user with a non-blank id. Without one they do
     * nothing, and any error leaves them quiet. Target calls turn every failure into an ApiException.
     * A parsed success sets a shared flag that isLiveApi reports.
     */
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

    /**
     * The isLiveApiActive flag, as a function.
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
            val response = api.getPlayerFavorites(headerUserId = userId, userId = userId)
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
                headerUserId = userId,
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
                rawJson = raw,
                isSuccessful = response.isSuccessful,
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

/*
 * Fetches casino home data for a provider and parses the raw body.
 */
private suspend fun WinBateApi.fetchCasinoHomeParsed(prov: String?): CasinoHomeData? {
    val response = getCasinoHome(prov)
    // Any non-success status yields null without parsing.
    if (!response.isSuccessful) return null
    val raw = response.body()?.string()
    return CasinoJsonParser.parseCasinoHome(raw)
}
