/*
 * Decides how a sportsbook provider is launched and turns loosely shaped JSON into provider and
 * vendor lists. isNexxProvider and isAltenarProvider classify a SportsbookProvider. A caller can
 * then build either a launch URL or a LaunchGameRequest for it. Both parsers follow the same path:
 * extractJsonArray finds an array, disabled entries are skipped, and each field comes from the
 * first non-blank of several alternative keys via firstNonBlank. Any parse failure gives an empty
 * list. The object holds no state, so its methods can be called in any order.
 */
package com.example.util

import com.example.BuildConfig
import com.example.data.model.ActiveVendor
import com.example.data.model.LaunchGameRequest
import com.example.data.model.SportsbookProvider
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object SportsbookUtils {

    /**
     * True when the provider is served through NEXX: its vendor code or type
     * is "nexx", or it carries a game UID.
     */
    fun isNexxProvider(provider: SportsbookProvider): Boolean {
        val vendor = provider.vendorCode?.trim()?.lowercase() ?: ""
        val type = provider.type?.trim()?.lowercase() ?: ""
        // Vendor and type are compared case-insensitively after trimming. A non-blank gameUid
        // alone is enough, so a parsed provider that had any of gameUid, game_uid, gameCode or uid
        // set counts here.
        return vendor == "nexx" || type == "nexx" || !provider.gameUid.isNullOrBlank()
    }

    /**
     * Because of the final clause, every provider that isNexxProvider rejects passes here, so each
     * provider satisfies at least one of the two checks. A provider with id "altenar" and a
     * gameUid satisfies both.
     */
    fun isAltenarProvider(provider: SportsbookProvider): Boolean {
        val id = provider.id.trim().lowercase()
        val name = provider.name.trim().lowercase()
        val type = provider.type?.trim()?.lowercase() ?: ""
        val vendor = provider.vendorCode?.trim()?.lowercase() ?: ""

        return id == "altenar" ||
                type == "altenar" ||
                vendor == "altenar" ||
                name.contains("altenar") ||
                !isNexxProvider(provider)
    }

    fun buildAltenarLaunchUrl(userId: String?): String {
        // A null userId becomes an empty value; if encoding throws, the trimmed id is used
        // unencoded instead.
        val encodedUserId = try {
            URLEncoder.encode(userId?.trim() ?: "", "UTF-8")
        } catch (ignored: Throwable) {
            userId?.trim() ?: ""
        }

        // Every query setting except userId is fixed. The id is encoded so that characters such as
        // & or = in it cannot split the query.
        return BuildConfig.SPORTSBOOK_LAUNCH_URL +
            "?userId=$encodedUserId" +
            "&theme=dark" +
            "&odds=EU" +
            "&tz=Asia/Dhaka" +
            "&currency=BDT"
    }

    fun buildNexxLaunchRequest(
        provider: SportsbookProvider,
        userId: String?,
        lang: String = "en"
    ): LaunchGameRequest {
        val cleanId = provider.id.trim()
        // The prefix check ignores case, so an id of "NEXX_SPORTS_x" is kept as it is, while "x"
        // becomes "nexx_sports_x".
        val gameId = if (cleanId.startsWith("nexx_sports_", ignoreCase = true)) cleanId else "nexx_sports_$cleanId"
        // gameCode prefers a non-blank gameUid and otherwise uses the id without the prefix.
        val resolvedGameCode = provider.gameUid?.trim()?.takeIf { it.isNotBlank() } ?: cleanId

        // A blank userId is sent as null. A blank provider name falls back to "NEXX" for the
        // provider and to the id for the game title.
        return LaunchGameRequest(
            gameId = gameId,
            userId = userId?.trim()?.takeIf { it.isNotBlank() },
            currency = "BDT",
            lang = lang,
            vendorCode = "NEXX",
            gameCode = resolvedGameCode,
            provider = provider.name.ifBlank { "NEXX" },
            gameTitle = provider.name.ifBlank { cleanId },
            device = "MOBILE"
        )
    }

    // ==========================================
    // PARSERS
    // ==========================================

    fun parseSportsbookProviders(rawJson: String?): List<SportsbookProvider> {
        val clean = rawJson?.trim()
        // Null, empty or whitespace-only input returns an empty list without any parsing.
        if (clean.isNullOrEmpty()) return emptyList()

        // Any exception from malformed JSON is caught here and yields an empty list. Because
        // runCatching is inline, the return inside the lambda leaves the whole function.
        return runCatching {
            val array = extractJsonArray(
                raw = clean,
                candidateKeys = listOf("providers", "data", "items", "sportsbooks")
            ) ?: return emptyList()

            val result = mutableListOf<SportsbookProvider>()
            val seenIds = hashSetOf<String>()

            for (i in 0 until array.length()) {
                val node = array.optJSONObject(i) ?: continue

                // A flag excludes an entry only when its key is present and false. Missing keys,
                // and values optBoolean cannot read, count as enabled.
                val enabled = if (node.has("enabled")) node.optBoolean("enabled", true) else true
                val active = if (node.has("active")) node.optBoolean("active", true) else true
                val isActiveFlag = if (node.has("isActive")) node.optBoolean("isActive", true) else true
                if (!enabled || !active || !isActiveFlag) continue

                // optString gives an empty string for a missing key, so firstNonBlank moves on to
                // the next alias. An entry with no usable id is skipped.
                val id = firstNonBlank(
                    node.optString("id"),
                    node.optString("providerId"),
                    node.optString("code"),
                    node.optString("slug"),
                    node.optString("gameUid")
                )?.trim() ?: continue

                val dedupKey = id.lowercase()
                // Deduplication ignores case and keeps the earlier entry: ids "Abc" and "abc"
                // yield one provider, built from the first node.
                if (!seenIds.add(dedupKey)) continue

                // id is the last candidate, so name is never blank.
                val name = firstNonBlank(
                    node.optString("name"),
                    node.optString("title"),
                    node.optString("label"),
                    id
                ) ?: id

                val logoUrl = firstNonBlank(
                    node.optString("logoUrl"),
                    node.optString("logo"),
                    node.optString("imageUrl"),
                    node.optString("image"),
                    node.optString("iconUrl"),
                    node.optString("icon")
                )

                val type = firstNonBlank(
                    node.optString("type"),
                    node.optString("launchType"),
                    node.optString("providerType"),
                    node.optString("mode")
                )

                val vendorCode = firstNonBlank(
                    node.optString("vendorCode"),
                    node.optString("vendor"),
                    node.optString("aggregator")
                )

                // Any non-blank value here makes isNexxProvider return true for the resulting
                // provider.
                val gameUid = firstNonBlank(
                    node.optString("gameUid"),
                    node.optString("game_uid"),
                    node.optString("gameCode"),
                    node.optString("uid")
                )

                val launchUrl = firstNonBlank(
                    node.optString("launchUrl"),
                    node.optString("iframeUrl"),
                    node.optString("url")
                )

                result.add(
                    SportsbookProvider(
                        id = id,
                        name = name,
                        logoUrl = logoUrl,
                        type = type,
                        vendorCode = vendorCode,
                        gameUid = gameUid,
                        launchUrl = launchUrl
                    )
                )
            }

            result
        }.getOrElse { emptyList() }
    }

    /**
     * Uses the same parsing flow as parseSportsbookProviders. Only the enabled and active flags
     * apply here, and duplicates are not filtered inside the loop.
     */
    fun parseCasinoVendors(rawJson: String?): List<ActiveVendor> {
        val clean = rawJson?.trim()
        if (clean.isNullOrEmpty()) return emptyList()

        return runCatching {
            val array = extractJsonArray(
                raw = clean,
                candidateKeys = listOf("vendors", "activeVendors", "providers", "data", "items")
            ) ?: return emptyList()

            val result = mutableListOf<ActiveVendor>()

            for (i in 0 until array.length()) {
                val node = array.optJSONObject(i) ?: continue

                val enabled = if (node.has("enabled")) node.optBoolean("enabled", true) else true
                val active = if (node.has("active")) node.optBoolean("active", true) else true
                if (!enabled || !active) continue

                // A vendorCode of "NEXX" in any case is dropped from its early slot in the chain
                // below, so name or vendorName wins over it. It is still tried last.
                val providerVendorCode = firstNonBlank(
                    node.optString("vendorCode")
                )?.takeUnless { it.equals("NEXX", ignoreCase = true) }

                // For {"name":"Foo","vendorCode":"nexx"} the code is "Foo". For
                // {"vendorCode":"nexx"} alone, it is "nexx".
                val code = firstNonBlank(
                    node.optString("code"),
                    node.optString("providerCode"),
                    node.optString("provider"),
                    node.optString("id"),
                    node.optString("slug"),
                    providerVendorCode,
                    node.optString("name"),
                    node.optString("vendorName"),
                    node.optString("vendorCode")
                )?.trim() ?: continue

                val name = firstNonBlank(
                    node.optString("name"),
                    node.optString("vendorName"),
                    node.optString("providerName"),
                    node.optString("title")
                )?.trim() ?: code

                // The first key present wins even if its value is not a number. In that case
                // optInt returns 0 instead of trying the next key.
                val gameCount = when {
                    node.has("gameCount") -> node.optInt("gameCount", 0)
                    node.has("gamesCount") -> node.optInt("gamesCount", 0)
                    node.has("count") -> node.optInt("count", 0)
                    node.has("totalGames") -> node.optInt("totalGames", 0)
                    else -> 0
                }

                val logoUrl = firstNonBlank(
                    node.optString("logoUrl"),
                    node.optString("logo"),
                    node.optString("imageUrl"),
                    node.optString("image"),
                    node.optString("icon")
                )

                result.add(
                    ActiveVendor(
                        code = code,
                        name = name,
                        gameCount = gameCount,
                        logoUrl = logoUrl
                    )
                )
            }

            // Duplicates are removed only after all entries are built, by
            // ProviderUtils.deduplicateVendors.
            ProviderUtils.deduplicateVendors(result)
        }.getOrElse { emptyList() }
    }

    private fun extractJsonArray(
        raw: String,
        candidateKeys: List<String>
    ): JSONArray? {
        // Input must already be trimmed; a leading space would fail both prefix checks and return
        // null.
        if (raw.startsWith("[")) {
            return JSONArray(raw)
        }

        if (!raw.startsWith("{")) return null

        val root = JSONObject(raw)

        for (key in candidateKeys) {
            // Keys are tried in list order at each level, so when the root has both a "providers"
            // and a "data" array, the earlier key in the list wins.
            root.optJSONArray(key)?.let { return it }
        }

        // If no root key holds an array, the search repeats one level down in a "data" object,
        // then in a "providers" object. For example, {"data":{"items":[...]}} is found on the
        // second pass.
        val nestedData = root.optJSONObject("data")
        if (nestedData != null) {
            for (key in candidateKeys) {
                nestedData.optJSONArray(key)?.let { return it }
            }
        }

        val nestedProviders = root.optJSONObject("providers")
        if (nestedProviders != null) {
            for (key in candidateKeys) {
                nestedProviders.optJSONArray(key)?.let { return it }
            }
        }

        return null
    }

    private fun firstNonBlank(vararg values: String?): String? {
        for (value in values) {
            val trimmed = value?.trim()
            // Whitespace-only values and the literal text null in any case are skipped, and the
            // winning value is returned trimmed.
            if (!trimmed.isNullOrEmpty() && !trimmed.equals("null", ignoreCase = true)) {
                return trimmed
            }
        }
        return null
    }
}
