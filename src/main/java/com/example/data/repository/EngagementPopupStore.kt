/*
 * Keeps engagement popup state in private SharedPreferences: a last-shown time per kind, a capped
 * set of seen mission keys, and one day/count pair for modals. Every write uses apply(), so later
 * reads on the same preferences see the new value at once while the disk write finishes in the
 * background. The count only holds for the day key stored with it.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.util.EngagementKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EngagementPopupStore(context: Context) : EngagementStateStore {

    private val sp: SharedPreferences =
        context.getSharedPreferences("winbate_engagement_popups", Context.MODE_PRIVATE)

    /**
     * Returns 0 for a kind never marked; the key is the prefix plus the enum name.
     */
    override fun lastShownAt(kind: EngagementKind): Long =
        sp.getLong(KEY_LAST_PREFIX + kind.name, 0L)

    override fun markShown(kind: EngagementKind, atMillis: Long) {
        sp.edit().putLong(KEY_LAST_PREFIX + kind.name, atMillis).apply()
    }

    /**
     * The set from getStringSet must not be modified, so it is copied, and orEmpty covers a null
     * result.
     */
    override fun seenMissionKeys(): Set<String> =
        sp.getStringSet(KEY_SEEN, emptySet())?.toSet().orEmpty()

    override fun addSeenMissionKeys(keys: Collection<String>) {
        if (keys.isEmpty()) return
        // LinkedHashSet keeps stored keys first, then new ones, and drops duplicates.
        val merged = LinkedHashSet<String>(seenMissionKeys()).apply { addAll(keys) }
        val bounded = if (merged.size > MAX_SEEN) {
            // For example, 298 stored keys plus 5 new ones make 303, and takeLast keeps the last
            // 300 in merge order.
            merged.toList().takeLast(MAX_SEEN).toMutableSet()
        } else merged
        sp.edit().putStringSet(KEY_SEEN, bounded).apply()
    }

    /**
     * Any day other than the stored one reads as 0, so a new day resets the count with no cleanup.
     */
    override fun modalsShownOn(day: String): Int =
        if (sp.getString(KEY_MODAL_DAY, null) == day) sp.getInt(KEY_MODAL_COUNT, 0) else 0

    override fun incrementModalsShown(day: String) {
        // On a new day this writes 1 and replaces the old day/count pair.
        val next = modalsShownOn(day) + 1
        sp.edit().putString(KEY_MODAL_DAY, day).putInt(KEY_MODAL_COUNT, next).apply()
    }

    companion object {
        private const val KEY_LAST_PREFIX = "last_shown_"
        private const val KEY_SEEN = "seen_mission_keys"
        private const val KEY_MODAL_DAY = "modal_day"
        private const val KEY_MODAL_COUNT = "modal_count"
        private const val MAX_SEEN = 300

        /** Day key (yyyy-MM-dd) in Bangladesh time. */
        fun dayKey(millis: Long): String {
            // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.US
            // keeps the digits ASCII.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("Asia/Dhaka")
            return fmt.format(Date(millis))
        }
    }
}
