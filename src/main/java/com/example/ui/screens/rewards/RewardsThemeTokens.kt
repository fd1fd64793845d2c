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
    val BackgroundDark: Color = Color(0xFF070B14)
    val CardBgDark: Color = Color(0xFF0E1526)
    /**
     * An alpha byte of 0x14 is about 8% opacity, so this white only faintly lightens the card
     * edge.
     */
    val CardBorderDefault: Color = Color(0x14FFFFFF)

    // 2. Vibrant Brand Accents
    val GoldPrimary: Color = Color(0xFFFBBF24)
    val AmberStart: Color = Color(0xFFF59E0B)
    /**
     * This is the same value as GoldPrimary, so an amber gradient ends on the gold accent.
     */
    val AmberEnd: Color = Color(0xFFFBBF24)
    val PurpleStart: Color = Color(0xFFA855F7)
    val PurpleEnd: Color = Color(0xFFEC4899)
    val EmeraldAccent: Color = Color(0xFF10B981)
    val RoseBadge: Color = Color(0xFFF43F5E)

    // 3. Typographic Hue Palettes
    val TextWhite: Color = Color(0xFFFFFFFF)
    val TextSlate300: Color = Color(0xFFCBD5E1)
    val TextSlate400: Color = Color(0xFF94A3B8)

    // 4. Translucent Backgrounds & Borders
    val LifetimeCardBorder: Color = Color(0x40F59E0B)
    /**
     * An alpha of 0x4D is about 30%, a little stronger than the 0x40 (25%) lifetime card border.
     */
    val MissionsHubBorder: Color = Color(0x4DF59E0B)
    val ShortcutBg: Color = Color(0x0DFFFFFF)
    val ShortcutBorder: Color = Color(0x1AFFFFFF)

    // Linear gradient from the top-left corner to the bottom-right corner
    fun diagonalGradient(startColor: Color, endColor: Color): Brush {
        return Brush.linearGradient(
            colors = listOf(startColor, endColor),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )
    }
}
