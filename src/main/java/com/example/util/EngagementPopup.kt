/*
 * Carries the content of one engagement popup: kind, key, texts and action, plus reward, progress,
 * countdown, claim target and mission keys, which default to absent or empty.
 */
package com.example.util

data class EngagementPopup(
    val kind: EngagementKind,
    val key: String,
    val eyebrow: String,
    val title: String,
    val body: String,
    val ctaLabel: String,
    val laterLabel: String,
    val action: EngagementAction,
    val rewardAmount: Double? = null,
    val maskReward: Boolean = false,
    val progressPercent: Int? = null,
    val countdownEndMillis: Long? = null,
    val countdownLabel: String? = null,
    val claimTargetId: String? = null,
    val claimTargetType: String? = null,
    val missionKeys: Set<String> = emptySet(),
)
