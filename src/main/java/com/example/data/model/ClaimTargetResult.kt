/*
 * Outcome of a claim: success is always set, while balance, reward, message and error are each
 * optional.
 */
package com.example.data.model

data class ClaimTargetResult(
    val success: Boolean,
    val newBalance: Double? = null,
    val rewardAmount: Double? = null,
    val message: String? = null,
    val error: String? = null
)
