/*
 * Holds the fixed ARGB colors for the rewards screens and a helper that builds a two-color
 * diagonal gradient brush from any pair of them.
 */
package com.example.ui.screens.rewards

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Palette tokens for the rewards screens.
 */
object RewardsThemeTokens {
    // 1. Backgrounds & Surfaces
    val backgroundDark: Color = Color(0xFF070B14)
    val cardBgDark: Color = Color(0xFF0E1526)
    /**
     * An alpha byte of 0x14 is about 8% opacity, so this white only faintly lightens the card
     * edge.
     */
    val cardBorderDefault: Color = Color(0x14FFFFFF)

    // 2. Vibrant Brand Accents
    val goldPrimary: Color = Color(0xFFFBBF24)
    val amberStart: Color = Color(0xFFF59E0B)
    /**
     * This is the same value as goldPrimary, so an amber gradient ends on the gold accent.
     */
    val amberEnd: Color = Color(0xFFFBBF24)
    val purpleStart: Color = Color(0xFFA855F7)
    val purpleEnd: Color = Color(0xFFEC4899)
    val emeraldAccent: Color = Color(0xFF10B981)
    val roseBadge: Color = Color(0xFFF43F5E)

    // 3. Typographic Hue Palettes
    val textWhite: Color = Color(0xFFFFFFFF)
    val textSlate300: Color = Color(0xFFCBD5E1)
    val textSlate400: Color = Color(0xFF94A3B8)

    // 4. Translucent Backgrounds & Borders
    val lifetimeCardBorder: Color = Color(0x40F59E0B)
    /**
     * An alpha of 0x4D is about 30%, a little stronger than the 0x40 (25%) lifetime card border.
     */
    val missionsHubBorder: Color = Color(0x4DF59E0B)
    val shortcutBg: Color = Color(0x0DFFFFFF)
    val shortcutBorder: Color = Color(0x1AFFFFFF)

    // Linear gradient from the top-left corner to the bottom-right corner
    fun diagonalGradient(startColor: Color, endColor: Color): Brush {
        return Brush.linearGradient(
            colors = listOf(startColor, endColor),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )
    }
}
