package com.example.data.model

// ── Turnover Rule Config ──────────────────────────────────────────────────────
data class TurnoverRuleConfig(
    val enabled: Boolean = true,
    val multiplier: Double = 1.0,            // 1.0 = 1× deposit wagering requirement
    val minDepositForTurnover: Double = 0.0,
    val description: String = "1.0x deposit wagering required before withdrawal",
)
