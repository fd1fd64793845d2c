/*
 * Holds one sports bet; only id is required, and payout stays null while potentialPayout defaults
 * to zero.
 */
package com.example.data.model

data class SportsBet(
    val id: String,
    val eventId: String? = null,
    val matchName: String? = null,
    val selection: String = "HOME",
    val odds: Double = 1.0,
    val stake: Double = 0.0,
    val potentialPayout: Double = 0.0,
    val status: String = "PENDING",
    val createdAt: String? = null,
    val settledAt: String? = null,
    val payout: Double? = null
)
