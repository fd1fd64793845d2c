/*
 * Holds one agent's wallet snapshot of cash, exposure, credit, commission owed and settled profit
 * and loss; every field has a default, so an empty instance needs no arguments.
 */
package com.example.data.model

/**
 * availableCredit is a stored value, not computed from creditLimit and usedCredit.
 */
data class Wallet(
    val agentId: String = "",

    val cashBalance: Double = 0.0,
    val exposure: Double = 0.0,
    val currency: String = "BDT",
    val updatedAt: String? = null,

    val creditLimit: Double = 0.0,
    val usedCredit: Double = 0.0,
    val availableCredit: Double = 0.0,

    // Commission
    val commissionReceivable: Double = 0.0, // কত কমিশন পাওনা

    // Settlement tracking
    val settledPL: Double = 0.0             // আগে সেটেলড হওয়া P&L
)
