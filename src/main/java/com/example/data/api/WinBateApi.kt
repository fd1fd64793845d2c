/*
 * Declares the Retrofit endpoints the app uses to reach its backend for accounts, wallet, support,
 * favorites, saved cards, payments and casino or sportsbook games. Every call is a suspend
 * function returning a Retrofit Response, so HTTP error statuses come back as values to inspect
 * rather than as exceptions, while transport failures still throw. Most payloads are wrapped in
 * ApiResponse. Some return an unwrapped model, and several return a raw ResponseBody that the
 * caller must parse and close. Paths are relative and resolve against the base URL set where the
 * Retrofit instance is built.
 */
package com.example.data.api

import com.example.data.model.AddCardRequest
import com.example.data.model.ApiResponse
import com.example.data.model.AppConfig
import com.example.data.model.AppVersionInfo
import com.example.data.model.AuthResult
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.ClaimTargetRequest
import com.example.data.model.CreateDepositRequest
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FavoriteSyncRequest
import com.example.data.model.FavoritesSyncData
import com.example.data.model.FundingRequest
import com.example.data.model.GatewayDepositRequest
import com.example.data.model.GatewayDepositResponse
import com.example.data.model.GatewayPayoutRequest
import com.example.data.model.GatewayPayoutResponse
import com.example.data.model.LaunchGameRequest
import com.example.data.model.LedgerResponse
import com.example.data.model.LoginRequest
import com.example.data.model.PaymentChannel
import com.example.data.model.QuickBetRequest
import com.example.data.model.QuickBetResult
import com.example.data.model.RegisterRequest
import com.example.data.model.SavedCard
import com.example.data.model.SecurityActionRequest
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.data.model.SendSupportMessageRequest
import com.example.data.model.SportsbookData
import com.example.data.model.SportsbookLaunchResponse
import com.example.data.model.SupportSendResponse
import com.example.data.model.SupportThreadData
import com.example.data.model.TurnoverStatus
import com.example.data.model.UserWalletItem

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface WinBateApi {

    // ============================================================
    // Auth & Player Profile
    // ============================================================
    @GET("auth/player")
    suspend fun getPlayerProfile(): Response<ApiResponse<AuthResult>>

    /**
     * The userId query is required, and the result is a list of wallet entries rather than a
     * single balance.
     */
    @GET("auth")
    suspend fun getLiveBalance(@Query("userId") userId: String): Response<ApiResponse<List<UserWalletItem>>>

    /**
     * Shares the auth/player path with getPlayerProfile and changePassword; only the HTTP method
     * tells the three apart.
     */
    @DELETE("auth/player")
    suspend fun logout(): Response<ApiResponse<Unit>>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<AuthResult>>

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<AuthResult>>

    @PATCH("auth/player")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ApiResponse<Unit>>

    /**
     * When playerId is null, Retrofit leaves the query out, so the request carries no player
     * filter.
     */
    @GET("player/turnover")
    suspend fun getTurnoverStatus(@Query("playerId") playerId: String? = null): Response<ApiResponse<TurnoverStatus>>

    @GET("player/security")
    suspend fun getSecurityStatus(@Query("userId") userId: String): Response<ApiResponse<SecurityStatus>>

    /**
     * Unlike the GET on the same path, the reply is a bare SecurityActionResponse with no
     * ApiResponse wrapper.
     */
    @POST("player/security")
    suspend fun postSecurityAction(@Body request: SecurityActionRequest): Response<SecurityActionResponse>

    // ============================================================
    // Mobile configs
    // ============================================================
    @Headers(
        "Cache-Control: no-cache, no-store, must-revalidate",
        "Pragma: no-cache"
    )
    @GET("mobile/config")
    suspend fun getAppConfig(): Response<ApiResponse<AppConfig>>

    @Headers(
        "Cache-Control: no-cache, no-store, must-revalidate",
        "Pragma: no-cache"
    )
    /**
     * Uses the same cache-bypassing headers as getAppConfig, so version checks are fetched fresh
     * rather than from a stored response.
     */
    @GET("app/version")
    suspend fun getAppVersion(): Response<ApiResponse<AppVersionInfo>>

    @GET("payment-channels")
    suspend fun getPaymentChannels(): Response<ApiResponse<List<PaymentChannel>>>

    @GET("player/support")
    @Headers(
        "Cache-Control: no-cache, no-store, must-revalidate",
        "Pragma: no-cache"
    )
    /**
     * Every parameter is optional, and null ones are dropped from the request. The same call can
     * therefore carry the x-user-id header with user fields, or guest fields instead, depending on
     * which set the caller fills.
     */
    suspend fun getSupportThread(
        @Header("x-user-id") headerUserId: String? = null,
        @Query("userId") userId: String? = null,
        @Query("username") username: String? = null,
        @Query("userPhone") userPhone: String? = null,
        @Query("guestId") guestId: String? = null,
        @Query("guestName") guestName: String? = null,
        @Query("guestPhone") guestPhone: String? = null
    ): Response<ApiResponse<SupportThreadData>>

    /**
     * The x-user-id header is sent only when it is non-null.
     */
    @POST("player/support")
    suspend fun sendSupportMessage(
        @Header("x-user-id") headerUserId: String? = null,
        @Body request: SendSupportMessageRequest
    ): Response<ApiResponse<SupportSendResponse>>

    /**
     * The userId query is required even though the x-user-id header is optional.
     */
    @GET("player/favorites")
    suspend fun getPlayerFavorites(
        @Header("x-user-id") headerUserId: String? = null,
        @Query("userId") userId: String
    ): Response<ApiResponse<FavoritesSyncData>>

    /**
     * Sends one favorite change and gets back FavoritesSyncData, the same shape getPlayerFavorites
     * returns, so callers can replace their local list with the reply.
     */
    @POST("player/favorites")
    suspend fun syncPlayerFavorite(
        @Header("x-user-id") headerUserId: String? = null,
        @Body request: FavoriteSyncRequest
    ): Response<ApiResponse<FavoritesSyncData>>

    @GET("player/cards")
    suspend fun getSavedCards(@Query("userId") userId: String): Response<ApiResponse<List<SavedCard>>>

    /**
     * Returns the raw body, so the outcome must be read from the status code or by parsing the
     * body by hand.
     */
    @POST("player/cards")
    suspend fun addSavedCard(@Body request: AddCardRequest): Response<ResponseBody>

    /**
     * Both the card id and the owner's userId are required query parameters.
     */
    @DELETE("player/cards")
    suspend fun deleteSavedCard(
        @Query("id") cardId: String,
        @Query("userId") userId: String
    ): Response<ResponseBody>

    /**
     * Returns the raw body, so the caller parses the result and closes the body.
     */
    @POST("player/targets/claim")
    suspend fun claimPlayerTarget(@Body request: ClaimTargetRequest): Response<ResponseBody>

    // ============================================================
    // Payments
    // ============================================================
    @POST("payment/deposit")
    suspend fun createGatewayDeposit(@Body request: GatewayDepositRequest): Response<GatewayDepositResponse>

    /**
     * Like the gateway deposit call, the reply is returned unwrapped, without ApiResponse.
     */
    @POST("payment/payout")
    suspend fun createGatewayPayout(@Body request: GatewayPayoutRequest): Response<GatewayPayoutResponse>

    /**
     * The ledger is looked up by accountId, not by userId.
     */
    @GET("ledger")
    suspend fun getLedger(@Query("accountId") accountId: String): Response<ApiResponse<LedgerResponse>>

    /**
     * Posts to the same player/request path as createWithdrawalRequest. Only the body type
     * differs, so the body's fields are what distinguish a deposit from a withdrawal.
     */
    @POST("player/request")
    suspend fun createDepositRequest(@Body request: CreateDepositRequest): Response<ApiResponse<FundingRequest>>

    @POST("player/request")
    suspend fun createWithdrawalRequest(@Body request: CreateWithdrawalRequest): Response<ApiResponse<FundingRequest>>

    /**
     * No query or header parameter names the player here.
     */
    @GET("player/request")
    suspend fun getFundingRequests(): Response<ApiResponse<List<FundingRequest>>>

    // ============================================================
    // Games (Casino & Sportsbook)
    // ============================================================
    @GET("sportsbook")
    suspend fun getSportsbookData(): Response<ApiResponse<SportsbookData>>

    /**
     * Returns the raw body, which the caller must parse itself.
     */
    @GET("sportsbook/providers")
    suspend fun getSportsbookProviders(): Response<ResponseBody>

    /**
     * Kotlin defaults fill lang, theme, odds, tz and currency when callers omit them, so every
     * launch sends all five. The top and force queries are sent only when non-null. The reply is
     * not wrapped in ApiResponse.
     */
    @GET("sportsbook/iframe/launch")
    suspend fun launchSportsbook(
        @Query("lang") lang: String = "en",
        @Query("theme") theme: String = "dark",
        @Query("odds") odds: String = "EU",
        @Query("tz") tz: String = "Asia/Dhaka",
        @Query("currency") currency: String = "BDT",
        @Query("top") top: String? = null,
        @Query("force") force: String? = null
    ): Response<SportsbookLaunchResponse>

    /**
     * A POST on the sportsbook path places a bet, while a GET on the same path fetches sportsbook
     * data.
     */
    @POST("sportsbook")
    suspend fun placeQuickBet(@Body request: QuickBetRequest): Response<ApiResponse<QuickBetResult>>

    @GET("player/targets")
    @Headers(
        "Cache-Control: no-cache, no-store, must-revalidate",
        "Pragma: no-cache"
    )
    /**
     * quickFilter defaults to all, and the no-cache headers keep target progress from being served
     * from a cache.
     */
    suspend fun getPlayerTargets(@Query("quickFilter") quickFilter: String = "all"): Response<ResponseBody>

    /**
     * A null provider omits the query, so the request carries no provider filter.
     */
    @GET("casino/home")
    suspend fun getCasinoHome(@Query("provider") provider: String? = null): Response<ResponseBody>

    /**
     * client defaults to mobile. Passing null explicitly drops it, as with the other null queries.
     */
    @GET("casino")
    suspend fun getCasinoLobby(
        @Query("category") category: String? = null,
        @Query("provider") provider: String? = null,
        @Query("search") search: String? = null,
        @Query("client") client: String? = "mobile",
        @Query("vendor") vendor: String? = null
    ): Response<ResponseBody>

    @GET("casino/vendors")
    suspend fun getCasinoVendors(): Response<ResponseBody>

    /**
     * The q search term is required.
     */
    @GET("casino/search")
    suspend fun searchCasinoGames(@Query("q") query: String): Response<ResponseBody>

    /**
     * The launch reply comes back as a raw body for the caller to parse.
     */
    @POST("casino/launch")
    suspend fun launchCasinoGame(@Body request: LaunchGameRequest): Response<ResponseBody>

    @GET
    @Headers("Accept: application/json, text/html;q=0.9")
    suspend fun getRawUrl(@Url url: String): Response<ResponseBody>
}
