/*
 * Turns loosely shaped casino API JSON into the lobby, home and game models, and accepts either a
 * bare array of games or an object that wraps them under one of several keys. Both public entry
 * points trim the input, branch on its first character and run inside runCatching, so malformed
 * JSON yields an empty lobby or a null home instead of an exception. Every game passes through
 * parseGame and parseGamesArray, which drop disabled, id-less or imageless entries and merge
 * duplicates by id. All string fields are read through firstNonBlank, which tries a list of
 * alternative key spellings in order.
 */
package com.example.util

import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.CasinoLobbyData
import com.example.data.model.HomePromotionBanner
import com.example.data.model.HomeSection
import com.example.data.model.HomeVendorItem
import com.example.data.model.LiveWinnerItem
import com.example.data.model.Vendor
import org.json.JSONArray
import org.json.JSONObject

object CasinoJsonParser {

    /**
     * Never throws and never returns null: blank input, input that is neither an array nor an
     * object, and any parse failure all give the same empty CasinoLobbyData.
     */
    fun parseCasinoLobby(rawJson: String?): CasinoLobbyData {
        val clean = rawJson?.trim().orEmpty()
        if (clean.isEmpty()) {
            return CasinoLobbyData(count = 0, vendorsCount = 0, vendors = emptyList(), games = emptyList())
        }
        return runCatching {
            when {
                // A bare array carries no counts or vendors, so count is the number of games that
                // survived filtering and vendorsCount is zero.
                clean.startsWith("[") -> {
                    val games = parseGamesArray(JSONArray(clean))
                    CasinoLobbyData(
                        count = games.size,
                        vendorsCount = 0,
                        vendors = emptyList(),
                        games = games
                    )
                }
                clean.startsWith("{") -> {
                    val obj = JSONObject(clean)
                    val games = extractGamesFromObject(obj)
                    val vendors = parseLobbyVendors(obj)
                    // A count of zero or less falls back to the parsed game count. For example,
                    // "count":0 with 12 usable games gives 12, and a missing "count" also gives
                    // 12. vendorsCount, by contrast, keeps any value sent.
                    CasinoLobbyData(
                        count = obj.optInt("count", games.size).takeIf { it > 0 } ?: games.size,
                        vendorsCount = obj.optInt("vendorsCount", vendors.size),
                        vendors = vendors,
                        source = obj.firstNonBlank("source"),
                        games = games
                    )
                }
                else -> CasinoLobbyData(count = 0, vendorsCount = 0, vendors = emptyList(), games = emptyList())
            }
        }.getOrElse {
            CasinoLobbyData(count = 0, vendorsCount = 0, vendors = emptyList(), games = emptyList())
        }
    }

    /**
     * Returns null for blank input, unparseable JSON, a non-JSON first character or an explicit
     * "success": false. Otherwise it builds sections plus the optional vendors, promotions and
     * winners.
     */
    fun parseCasinoHome(rawJson: String?): CasinoHomeData? {
        val clean = rawJson?.trim().orEmpty()
        if (clean.isEmpty()) return null
        return runCatching {
            when {
                clean.startsWith("[") -> {
                    val games = parseGamesArray(JSONArray(clean))
                    CasinoHomeData(
                        totalGames = games.size,
                        sections = if (games.isNotEmpty()) mapOf("hot" to HomeSection(games.size, games)) else emptyMap()
                    )
                }
                clean.startsWith("{") -> {
                    val root = JSONObject(clean)
                    // runCatching is inline, so this return exits parseCasinoHome directly with
                    // null rather than only ending the lambda. A missing "success" key is treated
                    // as success.
                    if (root.has("success") && !root.optBoolean("success", true)) {
                        return null
                    }
                    // Payloads may wrap everything in a "data" object; without one, the root
                    // itself is read.
                    val data = root.optJSONObject("data") ?: root
                    val sections = mutableMapOf<String, HomeSection>()
                    val sectionsObj = data.optJSONObject("sections")
                    if (sectionsObj != null) {
                        val keys = sectionsObj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val sectionValue = sectionsObj.opt(key)
                            // A section may be a bare array of games or an object holding its
                            // array under "games", "data" or "items". Any other value gives an
                            // empty section, which is still stored under its key.
                            val games = when (sectionValue) {
                                is JSONArray -> parseGamesArray(sectionValue)
                                is JSONObject -> {
                                    val nested = sectionValue.optJSONArray("games")
                                        ?: sectionValue.optJSONArray("data")
                                        ?: sectionValue.optJSONArray("items")
                                    if (nested != null) parseGamesArray(nested) else emptyList()
                                }
                                else -> emptyList()
                            }
                            // An object section may report a larger server-side total than the
                            // games it carries. For example, {"total":120,"games":[5 items]}
                            // becomes HomeSection(120, 5 games). Array sections use the parsed
                            // count.
                            val total = if (sectionValue is JSONObject) {
                                sectionValue.optInt("total", games.size)
                            } else {
                                games.size
                            }
                            sections[key] = HomeSection(total, games)
                        }
                    }
                    // No usable sections: fall back to a flat game list as the "hot" section.
                    if (sections.values.all { it.games.isEmpty() }) {
                        val flatGames = extractGamesFromObject(data)
                        if (flatGames.isNotEmpty()) {
                            sections["hot"] = HomeSection(flatGames.size, flatGames)
                        }
                    }
                    val vendorsArr = data.optJSONArray("vendors")
                        ?: data.optJSONArray("activeVendors")
                        ?: data.optJSONArray("providers")
                    // "at" is only set when the key exists. totalGames defaults to the sum of
                    // parsed games across sections, not the section totals.
                    CasinoHomeData(
                        at = if (data.has("at")) data.optLong("at") else null,
                        totalGames = data.optInt("totalGames", sections.values.sumOf { it.games.size }),
                        vendors = parseHomeVendors(vendorsArr),
                        sections = sections,
                        promotions = parsePromotions(
                            data.optJSONArray("promotions") ?: data.optJSONArray("banners")
                        ),
                        winners = parseWinners(
                            data.optJSONArray("winners") ?: data.optJSONArray("liveWinners")
                        )
                    )
                }
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Returns null for entries flagged off by "enabled", "isActive" or "active", for a
     * disabled-like status, or when no id key is present. A flag key that is present but not
     * boolean-like counts as enabled, because of the true default.
     */
    fun parseGame(obj: JSONObject): CasinoGame? {
        if (obj.has("enabled") && !obj.optBoolean("enabled", true)) return null
        if (obj.has("isActive") && !obj.optBoolean("isActive", true)) return null
        if (obj.has("active") && !obj.optBoolean("active", true)) return null

        val statusRaw = obj.firstNonBlank("status", "state")
        // The status is compared case-insensitively after trimming, so " Archived " is rejected.
        if (statusRaw != null && statusRaw.lowercase() in setOf("disabled", "inactive", "deleted", "archived")) {
            return null
        }

        val id = obj.firstNonBlank(
            "id", "_id", "gameId", "game_id", "gameUid", "game_uid", "uid",
            "gameCode", "game_code", "code", "slug"
        ) ?: return null

        // Missing optional names fall back to other fields. For example, {"code":"abc"} gets id,
        // title and gameCode all equal to "abc". The "vendor" key appears in both the provider and
        // vendorCode lists, so one value can fill both.
        val title = obj.firstNonBlank(
            "title", "name", "gameTitle", "game_title", "gameName", "game_name",
            "displayName", "label"
        ) ?: id

        val provider = obj.firstNonBlank(
            "provider", "providerName", "provider_name", "studio", "brand",
            "vendorName", "vendor_name", "vendor"
        )
        val vendorCode = obj.firstNonBlank(
            "vendorCode", "vendor_code", "aggregator", "providerCode", "provider_code",
            "vendor"
        ) ?: provider
        val gameCode = obj.firstNonBlank(
            "gameCode", "game_code", "gameUid", "game_uid", "launchCode", "uid",
            "code"
        ) ?: id
        val category = obj.firstNonBlank(
            "category", "gameType", "game_type", "type", "genre", "section"
        )
        val imageUrl = obj.firstNonBlank(
            "imageUrl", "image_url", "img", "imgUrl", "img_url", "thumbnail", "thumb",
            "image", "icon", "iconUrl", "icon_url", "logo", "banner", "cover",
            "picture", "gameImage", "game_image", "poster"
        )
        // Strings are accepted, so "96.5%" yields 96.5.
        val rtp = parseFlexibleDouble(obj.opt("rtp"))
        // opt returns null only for an absent key. An explicit JSON null in "isPopular" therefore
        // stops the chain, and parseFlexibleBoolean turns it into null.
        val isPopular = parseFlexibleBoolean(obj.opt("isPopular") ?: obj.opt("is_popular") ?: obj.opt("popular"))

        return CasinoGame(
            id = id,
            title = title,
            provider = provider,
            category = category,
            rtp = rtp,
            imageUrl = imageUrl,
            isPopular = isPopular,
            status = statusRaw,
            vendorCode = vendorCode,
            gameCode = gameCode
        )
    }

    /**
     * The first array found wins, even if it is empty. For example, "data": [] returns no games
     * without looking at "games". Root arrays are checked before a nested "data" object, and
     * sections are the last resort.
     */
    private fun extractGamesFromObject(root: JSONObject): List<CasinoGame> {
        root.optJSONArray("data")?.let { return parseGamesArray(it) }
        root.optJSONArray("games")?.let { return parseGamesArray(it) }
        root.optJSONArray("items")?.let { return parseGamesArray(it) }
        root.optJSONArray("results")?.let { return parseGamesArray(it) }
        root.optJSONArray("list")?.let { return parseGamesArray(it) }

        val dataObj = root.optJSONObject("data")
        if (dataObj != null) {
            dataObj.optJSONArray("games")?.let { return parseGamesArray(it) }
            dataObj.optJSONArray("data")?.let { return parseGamesArray(it) }
            dataObj.optJSONArray("items")?.let { return parseGamesArray(it) }
            dataObj.optJSONArray("results")?.let { return parseGamesArray(it) }
            dataObj.optJSONArray("list")?.let { return parseGamesArray(it) }
            dataObj.optJSONObject("sections")?.let { return collectGamesFromSections(it) }
        }

        root.optJSONObject("sections")?.let { return collectGamesFromSections(it) }

        return emptyList()
    }

    /**
     * Flattens all sections into one list. When an id appears in several sections, the first
     * occurrence is kept, and the LinkedHashMap keeps the order in which games were first seen.
     */
    private fun collectGamesFromSections(sectionsObj: JSONObject): List<CasinoGame> {
        val merged = linkedMapOf<String, CasinoGame>()
        val keys = sectionsObj.keys()
        while (keys.hasNext()) {
            val sectionValue = sectionsObj.opt(keys.next())
            val arr = when (sectionValue) {
                is JSONArray -> sectionValue
                is JSONObject -> sectionValue.optJSONArray("games")
                    ?: sectionValue.optJSONArray("data")
                    ?: sectionValue.optJSONArray("items")
                else -> null
            } ?: continue
            parseGamesArray(arr).forEach { game ->
                if (game.id !in merged) {
                    merged[game.id] = game
                }
            }
        }
        return merged.values.toList()
    }

    /**
     * Entries that are not objects, fail parseGame or lack a cover image according to
     * hasCoverImage are skipped.
     */
    private fun parseGamesArray(arr: JSONArray): List<CasinoGame> {
        val merged = linkedMapOf<String, CasinoGame>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val game = parseGame(obj) ?: continue
            if (!game.hasCoverImage) continue
            val existing = merged[game.id]
            // A duplicate id only replaces the earlier entry when it brings an image the earlier one lacked.
            if (existing == null) {
                merged[game.id] = game
            } else if (existing.rawImageUrl.isNullOrBlank() && !game.rawImageUrl.isNullOrBlank()) {
                // Replacing a value in a LinkedHashMap keeps the key's original position, so a
                // replacement does not reorder the list.
                merged[game.id] = game
            }
        }
        return merged.values.toList()
    }

    /**
     * Vendors come from a root "vendors" array or from data.vendors. Plain string entries become a
     * Vendor whose code and name are the same trimmed string, and entries of any other type are
     * ignored.
     */
    private fun parseLobbyVendors(root: JSONObject): List<Vendor> {
        val vendorsJson = root.optJSONArray("vendors")
            ?: root.optJSONObject("data")?.optJSONArray("vendors")
            ?: return emptyList()
        val vendors = mutableListOf<Vendor>()
        for (i in 0 until vendorsJson.length()) {
            val item = vendorsJson.opt(i)
            when (item) {
                is String -> {
                    val code = item.trim()
                    if (code.isNotEmpty()) vendors.add(Vendor(code, code))
                }
                is JSONObject -> {
                    // The code may come from a name field when no code or id is present. Objects
                    // with none of these keys are dropped.
                    val code = item.firstNonBlank(
                        "vendorCode", "code", "id", "name", "vendorName"
                    ) ?: continue
                    vendors.add(
                        Vendor(
                            vendorCode = code,
                            vendorName = item.firstNonBlank("vendorName", "name") ?: code,
                            type = item.firstNonBlank("type")
                        )
                    )
                }
            }
        }
        return vendors
    }

    private fun parseHomeVendors(arr: JSONArray?): List<HomeVendorItem> {
        if (arr == null) return emptyList()
        val vendors = mutableListOf<HomeVendorItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // The aggregator code "NEXX" is only used as a last resort for the vendor code.
            val vendorCode = obj.firstNonBlank("vendorCode")?.takeIf { !it.equals("NEXX", ignoreCase = true) }
            // Code precedence: explicit code or provider keys, then a non-"NEXX" vendorCode, then
            // the name, and only then vendorCode even if it is "NEXX". Entries with none of these
            // are skipped.
            val code = obj.firstNonBlank("code", "providerCode", "provider", "id", "slug")
                ?: vendorCode
                ?: obj.firstNonBlank("name", "vendorName")
                ?: obj.firstNonBlank("vendorCode")
                ?: continue
            vendors.add(
                HomeVendorItem(
                    code = code,
                    name = obj.firstNonBlank("name", "vendorName", "providerName", "title") ?: code,
                    gameCount = when {
                        // The first key present wins even if its value is not numeric, in which
                        // case optInt returns 0 rather than trying the next key.
                        obj.has("gameCount") -> obj.optInt("gameCount", 0)
                        obj.has("gamesCount") -> obj.optInt("gamesCount", 0)
                        obj.has("count") -> obj.optInt("count", 0)
                        else -> 0
                    },
                    logoUrl = obj.firstNonBlank("logoUrl", "logo", "imageUrl", "image")
                )
            )
        }
        return vendors
    }

    private fun parsePromotions(arr: JSONArray?): List<HomePromotionBanner> {
        if (arr == null) return emptyList()
        // Every object entry produces a banner, even when all its fields are null. Non-object
        // entries are skipped.
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                add(
                    HomePromotionBanner(
                        id = obj.firstNonBlank("id", "_id"),
                        title = obj.firstNonBlank("title", "name"),
                        subtitle = obj.firstNonBlank("subtitle", "description"),
                        tag = obj.firstNonBlank("tag", "badge"),
                        imageUrl = obj.firstNonBlank("imageUrl", "image_url"),
                        image = obj.firstNonBlank("image"),
                        bannerUrl = obj.firstNonBlank("bannerUrl", "banner_url"),
                        link = obj.firstNonBlank("link", "url"),
                        action = obj.firstNonBlank("action")
                    )
                )
            }
        }
    }

    private fun parseWinners(arr: JSONArray?): List<LiveWinnerItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // The amount may arrive as a number or a formatted string; parseFlexibleDouble
                // handles both and gives null otherwise.
                val amountRaw = obj.opt("amount") ?: obj.opt("winAmount")
                add(
                    LiveWinnerItem(
                        id = obj.firstNonBlank("id"),
                        username = obj.firstNonBlank("username", "user"),
                        player = obj.firstNonBlank("player"),
                        gameTitle = obj.firstNonBlank("gameTitle", "game_title"),
                        game = obj.firstNonBlank("game"),
                        amount = parseFlexibleDouble(amountRaw),
                        currency = obj.firstNonBlank("currency") ?: "BDT",
                        timeAgo = obj.firstNonBlank("timeAgo", "time_ago")
                    )
                )
            }
        }
    }

    /**
     * Numbers are converted except NaN. Strings have percent signs and commas removed before
     * parsing, so "1,234.5" gives 1234.5 and "abc" gives null.
     */
    private fun parseFlexibleDouble(raw: Any?): Double? = when (raw) {
        is Number -> raw.toDouble().takeIf { !it.isNaN() }
        is String -> raw.trim()
            .replace("%", "")
            .replace(",", "")
            .toDoubleOrNull()
        else -> null
    }

    /**
     * A number is truncated to an Int before the zero test, so 0.5 counts as false. Unrecognised
     * strings and other types give null.
     */
    private fun parseFlexibleBoolean(raw: Any?): Boolean? = when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> when (raw.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }
        else -> null
    }

    // Returns the first trimmed, non-empty value among the keys, skipping literal "null" strings.
    private fun JSONObject.firstNonBlank(vararg keys: String): String? {
        for (key in keys) {
            // A missing key yields an empty string, which is skipped. An explicit JSON null comes
            // back as the text "null", which the check below rejects.
            val value = optString(key)?.trim()
            if (!value.isNullOrEmpty() && !value.equals("null", ignoreCase = true)) {
                return value
            }
        }
        return null
    }
}
