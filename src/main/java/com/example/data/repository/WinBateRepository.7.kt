/*
 * Fetches sportsbook provider lists and launch URLs from the WinBate API, and falls back to
 * preview content when fetching sportsbook data fails. Provider launches take one of two paths:
 * Altenar providers get a URL composed locally from the restored user id, while other providers go
 * through a backend launch request whose raw body is parsed and checked. A nonempty provider list
 * or a successful backend launch sets a shared live-API flag for the repository's lifetime. Launch
 * failures surface as ApiException, whereas list and data fetches swallow errors and return empty
 * or preview results.
 */
package com.example.data.repository

import android.util.Base64
import com.example.data.api.ApiException
import com.example.data.api.WinBateApi
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookData
import com.example.data.model.SportsbookProvider
import com.example.data.preview.PreviewData
import com.example.util.GameLaunchUtils
import com.example.util.SportsbookUtils

class WinBateRepository(
    private val sessionManager: SessionManager,
    internal val api: WinBateApi
) {
    /**
     * Bets paired with the default preview events when getSportsbookData falls back; starts empty.
     */
    private var previewBets: List<SportsBet> = emptyList()
    /**
     * Set to true after a nonempty provider list or a successful backend launch; nothing here
     * resets it to false.
     */
    private var isLiveApiActive = false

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
                val message = launch.error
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

}
