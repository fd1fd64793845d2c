/*
 * Holds a turnover requirement snapshot: whether the rule applies, the required, achieved and
 * remaining amounts, and the sports and casino shares. By default the rule is off and the status
 * is unlocked.
 */
package com.example.data.model

data class TurnoverStatus(
    val ruleEnabled: Boolean = false,
    val totalDeposited: Double = 0.0,
    val requiredTurnover: Double = 0.0,
    val achievedTurnover: Double = 0.0,
    val remainingTurnover: Double = 0.0,
    val turnoverMultiplier: Double = 1.0,
    val isUnlocked: Boolean = true,
    val sportsTurnover: Double = 0.0,
    val casinoTurnover: Double = 0.0,
    val progressPercent: Double = 0.0,
    val currency: String = "BDT"
)
