/*
 * Summarizes VIP progress: level and title, current turnover against the next level's target, and
 * whether an upgrade bonus can be claimed. Defaults to level 1 with nothing claimable.
 */
package com.example.data.model

data class VipRewardSummary(
    val vipLevel: Int = 1,
    val vipTitle: String = "VIP 1",
    val currentTurnover: Double = 0.0,
    val nextLevelTurnover: Double = 0.0,
    val upgradeBonusAmount: Double = 0.0,
    val canClaimUpgrade: Boolean = false,
    val targetId: String? = null,
    val targetType: String = "VIP"
)
