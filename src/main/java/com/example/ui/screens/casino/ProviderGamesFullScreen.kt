/*
 * Tile, logo and top-bar values are private to this file, while the chip brush and shape are
 * internal so other files in the module can style chips the same way.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateBackground

// Shared colour, gradient and shape values used to style provider tiles, the
// top bar and the provider chips on the casino provider screen.

private val ProviderTileShape    = RoundedCornerShape(12.dp)
/**
 * Each ARGB value has a low alpha byte, so the logo backgrounds and border are translucent over
 * the tile beneath.
 */
private val ProviderLogoTileIdleBg = Color(0x0AFFFFFF)
private val ProviderLogoTileSelectedBg = Color(0x1AF59E0B)
private val ProviderLogoTileBorder = Color(0x14FFFFFF)
private val ProviderTileSelectedBrush = Brush.verticalGradient(listOf(Color(0xFF1D3166), Color(0xFF122044)))
private val ProviderTileIdleBrush    = Brush.verticalGradient(listOf(Color(0xFF131D36), Color(0xFF0B1224)))
private val ProviderTopBarBrush      = Brush.verticalGradient(listOf(Color(0xFF0E172E), WinBateBackground))

internal val ProviderChipIdleBrush = Brush.horizontalGradient(listOf(Color(0xFF131D36), Color(0xFF0E162B)))
/**
 * The 999.dp radius is larger than half of any chip's height, so Compose clamps the corners into a
 * full pill.
 */
internal val ProviderChipShape  = RoundedCornerShape(999.dp)
