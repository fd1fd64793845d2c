/*
 * Groups running, upcoming and claimed missions with a countdown; every field defaults to empty,
 * zero or null.
 */
package com.example.data.model

data class DailyTargetsSection(
    val running: List<MissionTargetItem> = emptyList(),
    val upcoming: List<MissionTargetItem> = emptyList(),
    val claimed: List<ClaimedMissionItem> = emptyList(),
    val countdownSeconds: Long = 0L,
    val resetAt: String? = null
)
