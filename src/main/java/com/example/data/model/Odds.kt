/*
 * Odds for the home win, draw and away win outcomes; any may be null.
 */
package com.example.data.model

data class Odds(
    val homeWin: Double? = null,
    val draw: Double? = null,
    val awayWin: Double? = null
)
