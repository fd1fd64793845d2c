/*
 * Holds a player's deposit amount, method and currency, plus an optional bonus offer id.
 */
package com.example.data.model

data class GatewayDepositRequest(
    val amount: Double,
    val method: String,
    val currency: String = "BDT",
    val playerId: String,
    val bonusOfferId: String? = null
)
