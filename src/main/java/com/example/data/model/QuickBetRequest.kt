/*
 * Single-bet request giving an event, the chosen selection, a stake and odds, all required.
 */
package com.example.data.model

data class QuickBetRequest(
    val eventId: String,
    val selection: String,
    val stake: Double,
    val odds: Double
)
