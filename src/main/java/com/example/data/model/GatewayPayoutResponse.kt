/*
 * Holds a payout result with two separate transaction id fields; success defaults to true unless
 * set.
 */
package com.example.data.model

data class GatewayPayoutResponse(
    val success: Boolean = true,
    val gateway: String? = null,
    val transactionId: String? = null,
    val trxId: String? = null,
    val message: String? = null,
    val error: String? = null
)
