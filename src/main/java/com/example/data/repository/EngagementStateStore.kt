/*
 * Contract for popup state storage: last-shown time per kind, seen mission keys, and a daily modal
 * count keyed by a day string.
 */
package com.example.data.repository

import com.example.util.EngagementKind

interface EngagementStateStore {
    fun lastShownAt(kind: EngagementKind): Long
    fun markShown(kind: EngagementKind, atMillis: Long)

    /** Mission keys already seen. */
    fun seenMissionKeys(): Set<String>
    fun addSeenMissionKeys(keys: Collection<String>)

    /** Modal popups already shown on the given day key. */
    fun modalsShownOn(day: String): Int
    fun incrementModalsShown(day: String)
}
