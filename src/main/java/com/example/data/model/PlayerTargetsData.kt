/*
 * Snapshot of reward targets, combining ready counts, daily targets and optional summaries.
 */
package com.example.data.model

/**
 * Unless passed, fetchedAtMillis takes the wall-clock time when the instance is built.
 */
data class PlayerTargetsData(
    val vipLevel: Int = 1,
    val totalRewardsEarned: Double = 0.0,
    val ready: RewardsReadyCounts = RewardsReadyCounts(),
    val dailyTargets: DailyTargetsSection = DailyTargetsSection(),
    val signIn: SignInRewardSummary? = null,
    val rebate: RebateRewardSummary? = null,
    val vip: VipRewardSummary? = null,
    val quickFilter: String = "all",
    val fetchedAtMillis: Long = System.currentTimeMillis()
)
