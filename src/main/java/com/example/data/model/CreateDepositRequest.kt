/*
 * Carries a deposit request; type defaults to "DEPOSIT", while channel and destination account may
 * be null.
 */
package com.example.data.model

data class CreateDepositRequest(
    val type: String = "DEPOSIT",
    val amount: Double,
    val paymentMethod: String,
    val accountDetails: String,
    val transactionRef: String,
    val channelType: String? = null,
    val depositToAccount: String? = null
)
