/*
 * Turns loosely shaped JSON from the rewards API into typed summaries, and provides the time,
 * countdown, filter and money formatting those summaries need, all computed in Asia/Dhaka time.
 * parsePlayerTargets finds the sections under "data" or the root, then builds the mission lists
 * through parseMissionList and parseClaimedList. It derives the ready counts and builds the
 * sign-in, rebate and VIP summaries from those counts. Every field is read through the first*
 * helpers, which try several alternative keys in order and skip missing, null or unparsable
 * values. parseTimestampMillis is shared by claimed-item parsing, date formatting and the
 * claimed-history filter. Nothing is cached between calls, so each call stands on its own.
 */
package com.example.util

import com.example.data.model.ClaimTargetResult
import com.example.data.model.ClaimedMissionItem
import com.example.data.model.DailyTargetsSection
import com.example.data.model.MissionTargetItem
import com.example.data.model.PlayerTargetsData
import com.example.data.model.RebateRewardSummary
import com.example.data.model.RewardsReadyCounts
import com.example.data.model.SignInRewardSummary
import com.example.data.model.VipRewardSummary
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton, so its methods can be called from any thread; each call creates its own
 * Calendar and SimpleDateFormat.
 */
object RewardsTargetsParser {

    /**
     * Shared zone for midnight countdowns, the start-of-day filter cutoffs, display formatting,
     * and timestamps that carry no offset.
     */
    val DHAKA_TIMEZONE: TimeZone = TimeZone.getTimeZone("Asia/Dhaka")

    /**
     * Returns null for a blank body, an explicit "success": false, or any parse exception, so
     * callers must treat null as "no data".
     */
    fun parsePlayerTargets(
        rawJson: String?,
        quickFilter: String = "all",
        nowMillis: Long = System.currentTimeMillis(),
    ): PlayerTargetsData? {
        if (rawJson.isNullOrBlank()) return null
        return try {
            val root = JSONObject(rawJson)
            // A body without a "success" key is still parsed; only a key that is present and false
            // rejects it.
            if (root.has("success") && !root.optBoolean("success", true)) return null

            // Sections are looked up under "data" first and then at the root, so both wrapped and
            // flat payloads are accepted.
            val data = root.optJSONObject("data") ?: root
            val player = data.optJSONObject("player") ?: root.optJSONObject("player")
            val rewards = data.optJSONObject("rewards") ?: root.optJSONObject("rewards")
            val claimedHistory = data.optJSONObject("claimedHistory") ?: root.optJSONObject("claimedHistory")
            // The "missions" alias is only checked under data, not at the root.
            val dailyTargets = data.optJSONObject("dailyTargets")
                ?: data.optJSONObject("missions")
                ?: root.optJSONObject("dailyTargets")

            // firstArray takes the first non-null candidate even when it is empty, so an empty
            // "running" array stops the search before "active" or "today" are tried.
            val runningArray = firstArray(
                dailyTargets?.optJSONArray("running"),
                dailyTargets?.optJSONArray("active"),
                dailyTargets?.optJSONArray("today"),
                data.optJSONArray("running"),
                data.optJSONArray("runningMissions"),
            )
            val upcomingArray = firstArray(
                dailyTargets?.optJSONArray("upcoming"),
                dailyTargets?.optJSONArray("tomorrow"),
                data.optJSONArray("upcoming"),
                data.optJSONArray("upcomingMissions"),
            )
            val claimedArray = firstArray(
                dailyTargets?.optJSONArray("claimed"),
                dailyTargets?.optJSONArray("history"),
                claimedHistory?.optJSONArray("items"),
                claimedHistory?.optJSONArray("missions"),
                claimedHistory?.optJSONArray("history"),
                claimedHistory?.optJSONArray("records"),
                data.optJSONArray("claimed"),
                data.optJSONArray("claimedMissions"),
            )

            val running = parseMissionList(runningArray, upcoming = false)
            val upcoming = parseMissionList(upcomingArray, upcoming = true)
            val claimed = parseClaimedList(claimedArray)

            // A value given as text must be a whole number; for example "3600" is read, while
            // "3600.5" is skipped and the next key is tried.
            var countdownSeconds = firstLong(
                dailyTargets,
                "countdownSeconds",
                "countdown",
                "resetInSeconds",
                "secondsUntilReset",
            ) ?: firstLong(data, "countdownSeconds", "resetInSeconds")
            // A missing, zero or negative countdown is replaced by the live time left until the
            // next Dhaka midnight.
            if (countdownSeconds == null || countdownSeconds <= 0L) {
                countdownSeconds = secondsUntilDhakaMidnight(nowMillis)
            }

            val vip = data.optJSONObject("vip") ?: rewards?.optJSONObject("vip")
            // Player fields win over the VIP section; when nothing is found the level defaults to
            // 1, and later it is clamped to at least 1.
            val vipLevel = (
                firstInt(player, "vipLevel", "vip", "level")
                    ?: firstInt(vip, "vipLevel", "level", "currentLevel")
                    ?: firstInt(data, "vipLevel")
                    ?: 1
            )

            // When no total is reported anywhere, it falls back to the sum of the parsed claimed
            // amounts, each already clamped to zero or more.
            val totalRewards = firstDouble(
                claimedHistory,
                "totalRewardsEarned",
                "totalEarned",
                "total",
                "totalAmount",
            ) ?: firstDouble(rewards, "totalRewardsEarned", "totalEarned", "lifetimeTotal")
                ?: firstDouble(data, "totalRewardsEarned", "totalEarned")
                ?: claimed.sumOf { it.amount }

            val ready = rewards?.optJSONObject("ready") ?: data.optJSONObject("ready") ?: data.optJSONObject("readyCounts")
            // Must be built before the sign-in, rebate and VIP summaries, because their
            // claimability fallbacks read these counts. The missions fallback counts running items
            // that are claimable and not yet claimed.
            val readyCounts = RewardsReadyCounts(
                signIn = firstInt(ready, "signIn", "signin", "sign_in", "dailySignIn") ?: 0,
                missions = firstInt(ready, "missions", "dailyTargets", "targets")
                    ?: running.count { it.isClaimable && !it.isClaimed },
                rebate = firstInt(ready, "rebate", "cashback", "commission") ?: 0,
                vip = firstInt(ready, "vip", "vipBonus") ?: 0,
                referral = firstInt(ready, "referral", "invite", "refer") ?: 0,
            )

            val signInObj = data.optJSONObject("signIn")
                ?: data.optJSONObject("dailySignIn")
                ?: rewards?.optJSONObject("signIn")
            // Stays null when no sign-in object exists, unlike the VIP summary, which is always
            // built.
            val signIn = signInObj?.let {
                SignInRewardSummary(
                    streakDays = firstInt(it, "streakDays", "streak", "day", "currentDay") ?: 0,
                    canClaimToday = firstBool(it, "canClaimToday", "canClaim", "isClaimable")
                        ?: (readyCounts.signIn > 0),
                    todayRewardAmount = firstDouble(
                        it,
                        "todayRewardAmount",
                        "rewardAmount",
                        "reward",
                        "amount",
                    ) ?: 0.0,
                    nextRewardAmount = firstDouble(it, "nextRewardAmount", "tomorrowReward") ?: 0.0,
                    targetId = firstString(it, "targetId", "id"),
                    targetType = firstString(it, "targetType") ?: "SIGN_IN",
                )
            }

            val rebateObj = data.optJSONObject("rebate") ?: rewards?.optJSONObject("rebate")
            val rebate = rebateObj?.let {
                // The amount is read once so it can also drive the claimable fallback; for example
                // 12.5 available with no flag gives a claimable rebate.
                val available = firstDouble(it, "availableAmount", "claimableAmount", "amount", "rewardAmount") ?: 0.0
                RebateRewardSummary(
                    availableAmount = available,
                    ratePercent = firstDouble(it, "ratePercent", "rate", "rebateRate") ?: 0.0,
                    totalWageredToday = firstDouble(it, "totalWageredToday", "wageredToday", "turnover") ?: 0.0,
                    canClaim = firstBool(it, "canClaim", "isClaimable") ?: (available > 0.0 || readyCounts.rebate > 0),
                    targetId = firstString(it, "targetId", "id"),
                    targetType = firstString(it, "targetType") ?: "REBATE",
                )
            }

            // Built even when the VIP object is absent; every field then falls back, and the title
            // becomes "VIP" plus the clamped level, for example "VIP 1".
            val vipSummary = VipRewardSummary(
                vipLevel = vipLevel.coerceAtLeast(1),
                vipTitle = firstString(vip, "title", "tierName", "name") ?: "VIP ${vipLevel.coerceAtLeast(1)}",
                currentTurnover = firstDouble(vip, "currentTurnover", "turnover", "points", "xp") ?: 0.0,
                nextLevelTurnover = firstDouble(vip, "nextLevelTurnover", "requiredTurnover", "nextTarget") ?: 0.0,
                upgradeBonusAmount = firstDouble(vip, "upgradeBonusAmount", "bonusAmount", "rewardAmount") ?: 0.0,
                canClaimUpgrade = firstBool(vip, "canClaimUpgrade", "canClaim", "isClaimable")
                    ?: (readyCounts.vip > 0),
                targetId = firstString(vip, "targetId", "id"),
                targetType = firstString(vip, "targetType") ?: "VIP",
            )

            // The quick filter is only normalised here (trimmed, lowercased, blank becomes "all");
            // the claimed list is stored unfiltered.
            PlayerTargetsData(
                vipLevel = vipLevel.coerceAtLeast(1),
                totalRewardsEarned = totalRewards.coerceAtLeast(0.0),
                ready = readyCounts,
                dailyTargets = DailyTargetsSection(
                    running = running,
                    upcoming = upcoming,
                    claimed = claimed,
                    countdownSeconds = countdownSeconds.coerceAtLeast(0L),
                    resetAt = firstString(dailyTargets, "resetAt", "dhakaDate", "date")
                        ?: firstString(data, "resetAt", "dhakaDate", "date"),
                ),
                signIn = signIn,
                rebate = rebate,
                vip = vipSummary,
                quickFilter = quickFilter.trim().lowercase(Locale.US).ifBlank { "all" },
                fetchedAtMillis = nowMillis,
            )
        } catch (_: Exception) {
            // Any malformed JSON or unexpected type inside the block ends in null rather than a
            // partial result.
            null
        }
    }

    /**
     * isSuccessful and statusCode describe the HTTP response; the body, when present, can override
     * the success outcome.
     */
    fun parseClaimTargetResponse(
        rawJson: String?,
        isSuccessful: Boolean = true,
        statusCode: Int = 200,
    ): ClaimTargetResult {
        // With no body, the result follows the HTTP outcome alone, and an error text is only given
        // on failure.
        if (rawJson.isNullOrBlank()) {
            return ClaimTargetResult(
                success = isSuccessful,
                error = if (!isSuccessful) "Request failed ($statusCode)" else null,
            )
        }
        return try {
            val root = JSONObject(rawJson)
            val data = root.optJSONObject("data")
            // An explicit "success" key always wins. Otherwise an HTTP success counts only when
            // the "error" field is blank or null, and an HTTP failure is always a failure.
            val success = when {
                root.has("success") -> root.optBoolean("success", isSuccessful)
                isSuccessful -> firstString(root, "error") == null
                else -> false
            }
            // The balance is searched in data, then at the root, then in a nested "wallet" object
            // under data, then under the root.
            val newBalance = firstDouble(data, "newBalance", "cashBalance", "balance")
                ?: firstDouble(root, "newBalance", "cashBalance", "balance")
                ?: data?.optJSONObject("wallet")?.let { firstDouble(it, "cashBalance", "balance") }
                ?: root.optJSONObject("wallet")?.let { firstDouble(it, "cashBalance", "balance") }
            val rewardAmount = firstDouble(data, "rewardAmount", "amount", "creditedAmount", "bonusAmount")
                ?: firstDouble(root, "rewardAmount", "amount", "creditedAmount", "bonusAmount")
            val message = firstString(root, "message") ?: firstString(data, "message")
            val error = firstString(root, "error") ?: firstString(data, "error")
            ClaimTargetResult(
                success = success,
                newBalance = newBalance,
                rewardAmount = rewardAmount,
                message = message,
                error = if (!success) {
                    // On failure the error text is preferred over the message; if neither exists,
                    // a fixed fallback text with the status code appended is used.
                    error ?: message ?: "\u09aa\u09c1\u09b0\u09b8\u09cd\u0995\u09be\u09b0 \u09b8\u0982\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf ($statusCode)"
                } else {
                    null
                },
            )
        } catch (_: Exception) {
            // A body that is not valid JSON is reported as a failure, whatever the HTTP status
            // was.
            ClaimTargetResult(
                success = false,
                error = "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09a5\u09c7\u0995\u09c7 \u09b8\u09a0\u09bf\u0995 \u09a4\u09a5\u09cd\u09af \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf ($statusCode)",
            )
        }
    }

    /**
     * Adding a day and then zeroing the time gives the next local midnight. For example, at
     * 23:59:30 Dhaka time the result is 30; at exactly midnight it is 86400.
     */
    fun secondsUntilDhakaMidnight(nowMillis: Long = System.currentTimeMillis()): Long {
        val dhaka = Calendar.getInstance(DHAKA_TIMEZONE).apply {
            timeInMillis = nowMillis
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val nextMidnight = dhaka.timeInMillis
        // The clamp keeps the result in the range 0 to 86400.
        return ((nextMidnight - nowMillis) / 1000L).coerceIn(0L, 86400L)
    }

    /**
     * Hours are not wrapped at 24; for example 90061 seconds formats as "25:01:01". Negative input
     * shows as "00:00:00".
     */
    fun formatCountdownHms(totalSeconds: Long): String {
        val safe = totalSeconds.coerceAtLeast(0L)
        val hours = safe / 3600L
        val minutes = (safe % 3600L) / 60L
        val seconds = safe % 60L
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun formatClaimedAtDhaka(rawTimestamp: String?): String =
        formatDhakaDateTime(rawTimestamp, millis = null)

    /** Formats a timestamp in Asia/Dhaka time; falls back to the trimmed raw text or a dash. */
    fun formatDhakaDateTime(rawTimestamp: String?, millis: Long? = null): String {
        // An explicit millis value skips parsing; an unparsable text is shown as given, after
        // trimming.
        val ts = millis ?: parseTimestampMillis(rawTimestamp) ?: return rawTimestamp?.trim().orEmpty().ifBlank { "—" }
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).apply {
            timeZone = DHAKA_TIMEZONE
        }
        return fmt.format(Date(ts))
    }

    /** Alias of [filterClaimedItems]. */
    fun filterClaimedByQuickFilter(
        items: List<ClaimedMissionItem>,
        quickFilter: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ClaimedMissionItem> = filterClaimedItems(items, quickFilter, nowMillis)

    /**
     * Returns the same list instance for an empty key, for "all" or its Bengali equivalent, and
     * for any key it does not recognise.
     */
    fun filterClaimedItems(
        items: List<ClaimedMissionItem>,
        filterKey: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ClaimedMissionItem> {
        val key = filterKey.trim().lowercase(Locale.US)
        if (key.isEmpty() || key == "all" || key == "সব") return items
        // Midnight at the start of the current Dhaka day, used as the lower bound for the time
        // windows.
        val todayStart = Calendar.getInstance(DHAKA_TIMEZONE).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The 7-day window spans today plus the six days before it: if today starts at T, the
        // cutoff is T minus 6 × 86,400,000 ms.
        val cutoff = when (key) {
            "today", "আজ" -> todayStart
            "7d", "last7days", "গত ৭ দিন" -> todayStart - 6L * DAY_MILLIS
            else -> return items
        }
        return items.filter { item ->
            val ts = item.claimedAtMillis ?: parseTimestampMillis(item.claimedAt)
            // Items whose time cannot be determined are kept rather than dropped.
            if (ts == null) true else ts >= cutoff
        }
    }

    /**
     * NaN and infinities are shown as "0".
     */
    fun formatBdtAmount(amount: Double): String {
        val safe = if (amount.isNaN() || amount.isInfinite()) 0.0 else amount
        val rounded = safe.roundToInt().toDouble()
        val symbols = DecimalFormatSymbols(Locale.US)
        // Values within half a paisa of a whole number drop the decimals: 1234.004 gives "1,234",
        // while 1234.5 gives "1,234.50".
        return if (abs(safe - rounded) < 0.005) {
            DecimalFormat("#,##0", symbols).format(rounded)
        } else {
            DecimalFormat("#,##0.00", symbols).format(safe)
        }
    }

    /**
     * Returns epoch milliseconds, or null when the text is blank or matches none of the accepted
     * forms.
     */
    internal fun parseTimestampMillis(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        value.toLongOrNull()?.let { ms ->
            // Values below 10^10 are treated as epoch seconds
            return if (ms < 10_000_000_000L) ms * 1000L else ms
        }
        // Patterns with an offset use it as written; those ending in a literal Z are read as UTC;
        // the rest are read as Dhaka local time.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" to null,
            "yyyy-MM-dd'T'HH:mm:ssXXX" to null,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to TimeZone.getTimeZone("UTC"),
            "yyyy-MM-dd'T'HH:mm:ss'Z'" to TimeZone.getTimeZone("UTC"),
            "yyyy-MM-dd'T'HH:mm:ss.SSS" to DHAKA_TIMEZONE,
            "yyyy-MM-dd'T'HH:mm:ss" to DHAKA_TIMEZONE,
            "yyyy-MM-dd HH:mm:ss" to DHAKA_TIMEZONE,
            "yyyy-MM-dd" to DHAKA_TIMEZONE,
        )
        // SimpleDateFormat.parse accepts trailing text, so the more specific patterns come first;
        // otherwise "yyyy-MM-dd" would match a full timestamp and drop its time.
        for ((pattern, tz) in patterns) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                    tz?.let { timeZone = it }
                    isLenient = false
                }
                val parsed = fmt.parse(value) ?: continue
                return parsed.time
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Upcoming missions are never claimable, whatever their flags say.
     */
    private fun parseMissionList(arr: JSONArray?, upcoming: Boolean): List<MissionTargetItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        val list = ArrayList<MissionTargetItem>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, but the loop index is still used, so fallback ids
            // follow array positions, for example "mission_2".
            val o = arr.optJSONObject(i) ?: continue
            val id = firstString(o, "id", "targetId", "_id") ?: "mission_$i"
            val title = firstString(o, "title", "name", "label") ?: "দৈনিক মিশন"
            val kindRaw = firstString(o, "kind", "type", "missionKind", "category") ?: "DAILY_WAGER"
            val kind = normalizeKind(kindRaw)
            val reward = firstDouble(o, "rewardAmount", "reward", "bonusAmount", "amount") ?: 0.0
            val current = firstDouble(o, "currentAmount", "progressAmount", "current", "achievedAmount") ?: 0.0
            val target = firstDouble(o, "targetAmount", "goalAmount", "target", "requiredAmount") ?: 0.0
            // An explicit remaining value wins; otherwise it is target minus current, not below
            // zero, taken before those two are clamped.
            val remaining = firstDouble(o, "remainingAmount", "remaining")
                ?: (target - current).coerceAtLeast(0.0)
            // The percentage is derived from the amounts: 250 of 1000 gives 25, 1500 of 1000
            // clamps to 100, and a zero target gives 0.
            val percent = if (target > 0.0) {
                ((current / target) * 100.0).roundToInt().coerceIn(0, 100)
            } else {
                0
            }
            // A server-provided percentage overrides the derived one, and is clamped to 0 to 100
            // when the item is built.
            val progressPercent = firstInt(o, "progressPercent", "percent", "progress") ?: percent
            val status = firstString(o, "status")?.uppercase(Locale.US)
            // Without an explicit flag, a status of CLAIMED or PAID (in any case) marks the item
            // as claimed.
            val claimed = firstBool(o, "isClaimed", "claimed") ?: (status == "CLAIMED" || status == "PAID")
            // A mission counts as completed when it is claimed, when current has reached a
            // positive target, or when progress is at least 100.
            val completed = firstBool(o, "isCompleted", "completed")
                ?: (claimed || (target > 0.0 && current >= target) || progressPercent >= 100)
            val claimable = if (upcoming) {
                false
            } else {
                firstBool(o, "isClaimable", "canClaim") ?: (completed && !claimed)
            }
            list.add(
                MissionTargetItem(
                    id = id,
                    title = title,
                    kind = kind,
                    targetType = firstString(o, "targetType") ?: "MISSION",
                    targetAmount = target.coerceAtLeast(0.0),
                    currentAmount = current.coerceAtLeast(0.0),
                    remainingAmount = remaining.coerceAtLeast(0.0),
                    rewardAmount = reward.coerceAtLeast(0.0),
                    progressPercent = progressPercent.coerceIn(0, 100),
                    isCompleted = completed,
                    isClaimed = claimed,
                    isClaimable = claimable,
                    description = firstString(o, "description", "subtitle"),
                    scheduledDate = firstString(o, "scheduledDate", "activeDate", "date"),
                ),
            )
        }
        return list
    }

    /**
     * Entries without a usable time still get an item; their claimedAtMillis is null, and the
     * filter then keeps them.
     */
    private fun parseClaimedList(arr: JSONArray?): List<ClaimedMissionItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        val list = ArrayList<ClaimedMissionItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = firstString(o, "id", "targetId", "_id") ?: "claimed_$i"
            val title = firstString(o, "title", "name", "missionTitle", "label") ?: "মিশন পুরস্কার"
            val amount = firstDouble(o, "amount", "rewardAmount", "reward", "bonusAmount") ?: 0.0
            val claimedAt = firstString(o, "claimedAt", "paidAt", "createdAt", "timestamp")
            list.add(
                ClaimedMissionItem(
                    id = id,
                    title = title,
                    amount = amount.coerceAtLeast(0.0),
                    claimedAt = claimedAt,
                    claimedAtMillis = parseTimestampMillis(claimedAt),
                    kind = firstString(o, "kind", "type")?.let { normalizeKind(it) },
                    status = firstString(o, "status") ?: "PAID",
                ),
            )
        }
        return list
    }

    /**
     * DEPOSIT is checked first, so "DEPOSIT_TURNOVER" maps to DAILY_DEPOSIT. "bet_daily" maps to
     * DAILY_WAGER, and other kinds are returned uppercased, for example "referral" becomes
     * "REFERRAL".
     */
    private fun normalizeKind(raw: String): String {
        val upper = raw.trim().uppercase(Locale.US)
        return when {
            upper.contains("DEPOSIT") -> "DAILY_DEPOSIT"
            upper.contains("WAGER") || upper.contains("BET") || upper.contains("TURNOVER") -> "DAILY_WAGER"
            upper.isEmpty() -> "DAILY_WAGER"
            else -> upper
        }
    }

    private fun firstArray(vararg candidates: JSONArray?): JSONArray? =
        candidates.firstOrNull { it != null }

    /**
     * Skips keys whose value is blank or the literal text "null" and moves on to the next key.
     * Non-string values come back as their string form.
     */
    private fun firstString(obj: JSONObject?, vararg keys: String): String? {
        val source = obj ?: return null
        for (key in keys) {
            if (!source.has(key) || source.isNull(key)) continue
            val v = source.optString(key, "").trim()
            if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) return v
        }
        return null
    }

    /**
     * Numeric strings have their commas removed, so "1,250.50" becomes 1250.5; strings that still
     * don't parse fall through to the next key.
     */
    private fun firstDouble(obj: JSONObject?, vararg keys: String): Double? {
        val source = obj ?: return null
        for (key in keys) {
            if (!source.has(key) || source.isNull(key)) continue
            val raw = source.opt(key)
            when (raw) {
                is Number -> return raw.toDouble()
                is String -> raw.trim().replace(",", "").toDoubleOrNull()?.let { return it }
                else -> Unit
            }
        }
        return null
    }

    /**
     * Numbers are truncated (2.7 becomes 2), while numeric strings are rounded ("2.7" becomes 3).
     */
    private fun firstInt(obj: JSONObject?, vararg keys: String): Int? {
        val source = obj ?: return null
        for (key in keys) {
            if (!source.has(key) || source.isNull(key)) continue
            val raw = source.opt(key)
            when (raw) {
                is Number -> return raw.toInt()
                is String -> raw.trim().replace(",", "").toDoubleOrNull()?.let { return it.roundToInt() }
                else -> Unit
            }
        }
        return null
    }

    private fun firstLong(obj: JSONObject?, vararg keys: String): Long? {
        val source = obj ?: return null
        for (key in keys) {
            if (!source.has(key) || source.isNull(key)) continue
            val raw = source.opt(key)
            when (raw) {
                is Number -> return raw.toLong()
                is String -> raw.trim().replace(",", "").toLongOrNull()?.let { return it }
                else -> Unit
            }
        }
        return null
    }

    /**
     * Numbers count as true when their integer part is non-zero. Only the texts "true", "false",
     * "1" and "0" are recognised, so "yes" falls through to the next key.
     */
    private fun firstBool(obj: JSONObject?, vararg keys: String): Boolean? {
        val source = obj ?: return null
        for (key in keys) {
            if (!source.has(key) || source.isNull(key)) continue
            val raw = source.opt(key)
            when (raw) {
                is Boolean -> return raw
                is Number -> return raw.toInt() != 0
                is String -> {
                    val lower = raw.trim().lowercase(Locale.US)
                    when (lower) {
                        "true", "1" -> return true
                        "false", "0" -> return false
                    }
                }
                else -> Unit
            }
        }
        return null
    }

    /**
     * Fixed 24-hour day length, used to step the 7-day cutoff back from the start of today.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
}
