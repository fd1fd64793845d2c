/*
 * Bundles one headline figure's label, preformatted text value, tint color and icon.
 */
package com.example.ui.screens.history

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class HeroStat(
    val label: String,
    val value: String,
    val color: Color,
    val icon: ImageVector,
)
