/*
 * Carries a withdrawal request; only type has a default, "WITHDRAWAL".
 */
package com.example.data.model

data class CreateWithdrawalRequest(
    val type: String = "WITHDRAWAL",
    val amount: Double,
    val paymentMethod: String,
    val accountDetails: String
)
