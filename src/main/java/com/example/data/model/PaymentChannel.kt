/*
 * Payment channel with account details, amount limits and currency.
 */
package com.example.data.model

/**
 * Only id, method and accountNumber have no defaults and must always be supplied.
 */
data class PaymentChannel(
    val id: String,
    val method: String,
    val type: String? = "SEND_MONEY",
    val accountNumber: String,
    val accountName: String? = null,
    val minAmount: Double? = 200.0,
    val maxAmount: Double? = 25000.0,
    val currency: String = "BDT",
    val isActive: Boolean = true,
    val instructions: String? = null,
    val createdAt: String? = null
)
