/*
 * Progress and reward state for a single mission target.
 */
package com.example.data.model

/**
 * Amounts, progressPercent and the completion and claim flags are independent fields, and nothing
 * here derives one from another.
 */
data class MissionTargetItem(
    val id: String,
    val title: String,
    val kind: String = "DAILY_WAGER",
    val targetType: String = "MISSION",
    val targetAmount: Double = 0.0,
    val currentAmount: Double = 0.0,
    val remainingAmount: Double = 0.0,
    val rewardAmount: Double = 0.0,
    val progressPercent: Int = 0,
    val isCompleted: Boolean = false,
    val isClaimed: Boolean = false,
    val isClaimable: Boolean = false,
    val description: String? = null,
    val scheduledDate: String? = null
)
