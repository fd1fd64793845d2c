/*
 * Holds theme colors as nullable strings; defaults fill omitted arguments only, so explicit nulls
 * stay null.
 */
package com.example.data.model

data class BrandTheme(
    val primaryGold: String? = "#F59E0B",
    val secondaryGold: String? = "#FBBF24",
    val bgNavyDark: String? = "#070D1E",
    val surfaceNavy: String? = "#0E162E",
    val surfaceCard: String? = "#0B132B",
    val textLight: String? = "#E8ECF4",
    val textMuted: String? = "#94A3B8"
)
