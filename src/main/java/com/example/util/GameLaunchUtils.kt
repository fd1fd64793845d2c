/*
 * Prepares data for opening games: it turns relative or scheme-less image and launch links into
 * absolute ones, builds ordered lists of fallback image URLs, strips WebView markers from the user
 * agent, fills a LaunchGameRequest with fallback IDs, and pulls a launch URL out of varied JSON
 * response shapes. parseLaunchResponse uses extractUrlFromObject to search one JSON object at a
 * time and passes the result through normalizeUrl, and buildImageCandidates sends every candidate
 * through normalizeUrl too. The object holds no mutable state, and relative paths resolve against
 * BASE_ORIGIN unless the caller passes another origin.
 */
package com.example.util

import com.example.data.model.LaunchGameRequest
import java.net.URLDecoder
import org.json.JSONObject

object GameLaunchUtils {
    private const val BASE_ORIGIN = "https://games.example"

    /**
     * Normalizes raw image and launch URLs to absolute URLs.
     */
    fun normalizeUrl(raw: String?, baseOrigin: String = BASE_ORIGIN): String? {
        // Backslashes become forward slashes before any prefix check, so "\img\a.png" is handled
        // as the rooted path "/img/a.png"; null, empty or whitespace-only input returns null.
        val clean = raw?.trim()?.replace("\\", "/") ?: ""
        if (clean.isEmpty()) return null

        val absolute = when {
            clean.startsWith("https://", ignoreCase = true) ||
            clean.startsWith("http://", ignoreCase = true) ||
            clean.startsWith("data:", ignoreCase = true) -> clean
            clean.startsWith("//") -> "https:$clean"
            clean.startsWith("/") -> "$baseOrigin$clean"
            clean.substringBefore("/").contains(".") && !clean.contains(" ") -> "https://$clean"
            else -> "$baseOrigin/$clean"
        }

        // Percent-encode characters that are not valid in URLs
        return absolute
            .replace(" ", "%20")
            .replace("[", "%5B")
            .replace("]", "%5D")
            .replace("'", "%27")
    }

    fun buildImageCandidates(raw: String?, baseOrigin: String = BASE_ORIGIN): List<String> {
        val normalized = normalizeUrl(raw, baseOrigin) ?: return emptyList()
        if (normalized.startsWith("data:", ignoreCase = true)) {
            return listOf(normalized)
        }

        val candidates = linkedSetOf<String>()
        val cleartextNormalized = normalized.startsWith("http://", ignoreCase = true)
        val primary = when {
            cleartextNormalized -> "https://" + normalized.substring(7)
            else -> normalized
        }
        
        // If it's a Next.js /_next/image wrapper URL, unwrap the inner source URL
        if (primary.contains("/_next/image", ignoreCase = true) && primary.contains("url=")) {
            // Only the text between the first "url=" and the next "&" is decoded; if decoding
            // throws, runCatching swallows the error and the wrapper URL is the only candidate.
            val encoded = primary.substringAfter("url=").substringBefore("&")
            runCatching {
                val inner = URLDecoder.decode(encoded, "UTF-8")
                normalizeUrl(inner, baseOrigin)?.let { decodedInner ->
                    if (decodedInner.startsWith("http://", ignoreCase = true)) {
                        candidates += "https://" + decodedInner.substring(7)
                        candidates += decodedInner
                    } else {
                        candidates += decodedInner
                    }
                }
            }
            // The wrapper itself goes last as a fallback; in this branch the http form of the
            // wrapper is not added, unlike on the plain path below.
            candidates += primary
            return candidates.toList()
        }

        candidates += primary
        if (cleartextNormalized) {
            candidates += normalized
        }
        return candidates.toList()
    }

    /**
     * Strips WebView markers and the Version token from the user agent.
     */
    fun buildCleanMobileUserAgent(defaultUa: String?): String {
        // Null or blank input returns a fixed Android mobile Chrome string instead.
        val ua = defaultUa?.trim().orEmpty()
        if (ua.isEmpty()) {
            return "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
        }

        // Removes the "; wv" token whether it closes the parenthesized platform list or sits
        // inside it, drops any "Version/x.y" token, then collapses the double spaces left behind.
        return ua
            .replace("; wv)", ")")
            .replace("; wv;", ";")
            .replace(Regex("\\bVersion/\\d+\\.\\d+\\s*"), "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    /**
     * Builds a LaunchGameRequest, falling back between vendor, provider and game IDs.
     */
    fun buildCasinoLaunchRequest(
        gameId: String,
        vendorCode: String?,
        gameCode: String?,
        provider: String? = null,
        gameTitle: String? = null,
        userId: String? = null,
        currency: String? = "BDT",
        lang: String = "en"
    ): LaunchGameRequest {
        // The vendor code falls back to the provider, and the provider falls back to the vendor
        // code, so if either one is non-blank both fields get a value. gameCode falls back to the
        // trimmed gameId, a blank player ID or title becomes null, a blank currency becomes "BDT",
        // and a blank lang becomes "en".
        val cleanGameId = gameId.trim()
        val cleanVendor = vendorCode?.trim()?.takeIf { it.isNotBlank() }
            ?: provider?.trim()?.takeIf { it.isNotBlank() }
        val resolvedProvider = provider?.trim()?.takeIf { it.isNotBlank() } ?: cleanVendor

        // Ensure that gameCode is either explicitly set or falls back to gameId
        val finalGameCode = gameCode?.trim()?.takeIf { it.isNotBlank() } ?: cleanGameId

        return LaunchGameRequest(
            gameId = cleanGameId,
            userId = userId?.trim()?.takeIf { it.isNotBlank() },
            currency = currency?.trim()?.takeIf { it.isNotBlank() } ?: "BDT",
            lang = lang.ifBlank { "en" },
            vendorCode = cleanVendor,
            gameCode = finalGameCode,
            provider = resolvedProvider,
            gameTitle = gameTitle?.trim()?.takeIf { it.isNotBlank() },
            device = "MOBILE"
        )
    }

    /**
     * Extracts launch URL from nested or flattened JSON keys.
     */
    fun parseLaunchResponse(rawJson: String?): ParsedLaunchResult {
        if (rawJson.isNullOrBlank()) {
            return ParsedLaunchResult(success = false, errorMessage = "Empty launch response")
        }

        return try {
            val root = JSONObject(rawJson)
            // A missing "success" key counts as success; "error" wins over "message" as the error
            // text, and null is used when both are blank.
            val success = if (root.has("success")) root.optBoolean("success", true) else true
            val errorMsg = root.optString("error").ifBlank { root.optString("message") }.takeIf { it.isNotBlank() }

            // 1. Check root level for typical keys
            var extractedUrl = extractUrlFromObject(root)

            // 2. Check nested "data" object
            if (extractedUrl == null) {
                // The search stops at the first level that yields a URL: root keys first, then the
                // data object, then the result object, then data read as a plain string.
                root.optJSONObject("data")?.let { dataObj ->
                    extractedUrl = extractUrlFromObject(dataObj)
                }
            }

            // 3. Check nested "result" object
            if (extractedUrl == null) {
                root.optJSONObject("result")?.let { resObj ->
                    extractedUrl = extractUrlFromObject(resObj)
                }
            }

            // 4. Handle case where "data" is a string URL directly
            if (extractedUrl == null) {
                // optString returns a string form even when data is an object, and that JSON text
                // starts with "{", so it fails the prefix test.
                val dataStr = root.optString("data")
                if (dataStr.startsWith("http") || dataStr.startsWith("/") || dataStr.startsWith("//")) {
                    extractedUrl = dataStr
                }
            }

            // Normalize the extracted URL to an absolute one
            extractedUrl = normalizeUrl(extractedUrl)

            // A URL that was found wins over success=false unless there is also an error message:
            // {"success":false,"url":"/play"} still returns success, with "/play" resolved against
            // BASE_ORIGIN.
            if (extractedUrl.isNullOrBlank()) {
                ParsedLaunchResult(success = false, errorMessage = errorMsg ?: "Game launch URL unavailable")
            } else if (!success && errorMsg != null) {
                ParsedLaunchResult(success = false, errorMessage = errorMsg)
            } else {
                ParsedLaunchResult(success = true, launchUrl = extractedUrl)
            }
        } catch (e: Exception) {
            // Malformed JSON, or any exception during extraction, is reported as one generic
            // failure message.
            ParsedLaunchResult(success = false, errorMessage = "Invalid launch response format")
        }
    }

    private fun extractUrlFromObject(obj: JSONObject): String? {
        // Keys are tried in this fixed order and the first usable value wins, so "launchUrl" beats
        // "url" when both are present; a value whose text is "null" in any case is skipped like an
        // empty one.
        val keys = listOf(
            "launchUrl", "launch_url",
            "gameUrl", "game_url",
            "url", "redirectUrl", "redirect_url",
            "iframeUrl", "iframe_url",
            "playUrl", "play_url", "link"
        )
        for (key in keys) {
            val value = obj.optString(key, "").trim()
            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                return value
            }
        }
        return null
    }
}

/** The outcome of parseLaunchResponse: a launch URL on success, else an error text. */
data class ParsedLaunchResult(
    val success: Boolean,
    val launchUrl: String? = null,
    val errorMessage: String? = null
)
