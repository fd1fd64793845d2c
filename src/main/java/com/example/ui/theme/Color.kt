/*
 * Defines the app's fixed dark palette as top-level Compose colors and gradient brushes, each
 * written as an ARGB hex value whose first byte is alpha. Theme.kt maps a subset of these colors
 * into a Material color scheme, while UI code can read the remaining colors and brushes directly.
 * Several names hold identical hex values, but each is its own val, so editing one does not change
 * the others.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val WinBateBackground = Color(0xFF070D1E)
/**
 * Same RGB as the background with alpha 0xF5, which is 245 of 255 or about 96% opaque, so content
 * behind it shows through faintly.
 */
val WinBateBackgroundNav = Color(0xF5070D1E)
val WinBateSurface = Color(0xFF0E162E)
val WinBateSurfaceCard = Color(0xFF0B132B)
val WinBateSurfaceElevated = Color(0xFF142247)
/**
 * Alpha 0xD9 is 217 of 255, about 85% opaque, giving a translucent surface.
 */
val WinBateSurfaceGlass = Color(0xD90E162E)
val WinBateModalBackground = Color(0xFF0B132B)

val WinBatePrimary = Color(0xFFF59E0B)
val WinBateSecondaryGold = Color(0xFFFBBF24)
val WinBatePrimaryLight = Color(0xFFFBBF24)
val WinBatePrimaryDark = Color(0xFFFF6A00)
val WinBatePrimaryText = Color(0xFF070D1E)

val WinBateTigerOrange = Color(0xFFFF6A00)
val WinBateGoldAmber = Color(0xFFF59E0B)
val WinBateYellowLight = Color(0xFFFBBF24)
val WinBateEmeraldLive = Color(0xFF10B981)
val WinBateRoseCancel = Color(0xFFF43F5E)
val WinBateHeartActive = Color(0xFFF59E0B)
val WinBateHeartInactive = Color(0xE6FFFFFF)

/**
 * Alpha 0x14 is 20 of 255, about 8%, so these borders are faint white lines over dark surfaces.
 */
val WinBateSurfaceBorder = Color(0x14FFFFFF)
val WinBateBorder = Color(0x14FFFFFF)
val WinBateBorderGlass = Color(0x14FFFFFF)
val WinBateBorderActiveGold = Color(0x73F59E0B)
val WinBateBorderNavyGlow = Color(0x403B82F6)

val WinBateText = Color(0xFFFFFFFF)
val WinBateTextSecondary = Color(0xFFE2E8F0)
val WinBateTextMuted = Color(0xFF94A3B8)

/**
 * These reference the earlier vals rather than copying hex, so changing those vals also changes
 * these.
 */
val WinBateSuccess = WinBateEmeraldLive
val WinBateDanger = WinBateRoseCancel
val WinBateWarning = Color(0xFFF59E0B)
val WinBateAccent = Color(0xFF38BDF8)

/**
 * A horizontal gradient goes left to right across the drawn area; the vertical variant below lists
 * the same three colors in reverse order, top to bottom.
 */
val GoldGradient = Brush.horizontalGradient(
    listOf(WinBateTigerOrange, WinBateGoldAmber, WinBateYellowLight)
)

val GoldVerticalGradient = Brush.verticalGradient(
    listOf(WinBateYellowLight, WinBateGoldAmber, WinBateTigerOrange)
)

val TigerOrangeGradient = Brush.horizontalGradient(
    listOf(Color(0xFFFF7A00), Color(0xFFFF4800))
)

/**
 * With no center or radius given, the gradient is centered in the drawn area and fades out to the
 * opaque background color.
 */
val StageRadialGradient = Brush.radialGradient(
    listOf(Color(0x7A1A3878), Color(0x5C0D1C40), Color(0xFF070D1E))
)

val CardGradient = Brush.verticalGradient(
    listOf(Color(0xFF121D3D), Color(0xFF0C152E))
)

val DarkNavyGradient = Brush.verticalGradient(
    listOf(Color(0xFF142247), Color(0xFF070D1E))
)

val BalanceCardGradient = Brush.linearGradient(
    listOf(Color(0xFF16254F), Color(0xFF0D1733), Color(0xFF131F42))
)

val HeroBorderGradient = Brush.horizontalGradient(
    listOf(Color(0x803B82F6), Color(0x99FFAA00), Color(0x802563EB))
)

val PodiumGoldGradient = Brush.verticalGradient(
    listOf(Color(0xFFFFD700), Color(0xFFB8860B))
)

val PodiumSilverGradient = Brush.verticalGradient(
    listOf(Color(0xFFE2E8F0), Color(0xFF64748B))
)

val PodiumBronzeGradient = Brush.verticalGradient(
    listOf(Color(0xFFED8936), Color(0xFF9C4221))
)
