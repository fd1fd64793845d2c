/*
 * Holds a payout amount, method and target account for a player, with a default description.
 */
package com.example.data.model

data class GatewayPayoutRequest(
    val amount: Double,
    val method: String,
    val accountNumber: String,
    val accountName: String,
    val playerId: String,
    val description: String = "Acme App Payout"
)
