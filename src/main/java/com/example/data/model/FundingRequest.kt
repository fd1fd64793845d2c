/*
 * Describes one funding request with player, agent, payment and review details. Only id is
 * required, so a bare instance is a pending deposit of 0.0 in BDT.
 */
package com.example.data.model

/**
 * Nullable fields stay null when unset, while paymentMethod defaults to an empty string instead.
 */
data class FundingRequest(
    val id: String,
    val playerId: String? = null,
    val playerName: String? = null,
    val agentId: String? = null,
    val type: String = "DEPOSIT",
    val amount: Double = 0.0,
    val currency: String = "BDT",
    val paymentMethod: String = "",
    val accountDetails: String? = null,
    val transactionRef: String? = null,
    val status: String = "PENDING",
    val createdAt: String? = null,
    val processedAt: String? = null,
    val rejectionReason: String? = null,
    val isDuplicate: Boolean? = null,
    val channelType: String? = null,
    val depositToAccount: String? = null
)
