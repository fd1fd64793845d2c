/*
 * Describes one sports event; only id is required, and status defaults to UPCOMING unless given.
 */
package com.example.data.model

data class SportsbookEvent(
    val id: String,
    val sport: String? = null,
    val league: String? = null,
    val homeTeam: String? = null,
    val awayTeam: String? = null,
    val startTime: String? = null,
    val status: String? = "UPCOMING",
    val odds: Odds? = null
)
