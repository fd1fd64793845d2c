/*
 * Holds a deposit result; success defaults to true, so only an explicit false marks failure.
 */
package com.example.data.model

data class GatewayDepositResponse(
    val success: Boolean = true,
    val gateway: String? = null,
    val redirectUrl: String? = null,
    val trxId: String? = null,
    val error: String? = null
)
