/*
 * Groups events and recent bets; both lists default to null, not empty.
 */
package com.example.data.model

data class SportsbookData(val events: List<SportsbookEvent>? = null, val recentBets: List<SportsBet>? = null)
