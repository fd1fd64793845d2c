/*
 * Summarises the sign-in streak and reward amounts; fields default to zero, false or null, and
 * targetType to SIGN_IN.
 */
package com.example.data.model

data class SignInRewardSummary(
    val streakDays: Int = 0,
    val canClaimToday: Boolean = false,
    val todayRewardAmount: Double = 0.0,
    val nextRewardAmount: Double = 0.0,
    val targetId: String? = null,
    val targetType: String = "SIGN_IN"
)
