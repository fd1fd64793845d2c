/*
 * Holds rebate amounts, a claim flag and a target; the defaults leave nothing claimable.
 */
package com.example.data.model

data class RebateRewardSummary(
    val availableAmount: Double = 0.0,
    val ratePercent: Double = 0.0,
    val totalWageredToday: Double = 0.0,
    val canClaim: Boolean = false,
    val targetId: String? = null,
    val targetType: String = "REBATE",
)
