/*
 * Private data holder that pairs a card brand id with two display names, its gradient colors and
 * an accent color.
 */
package com.example.ui.screens.account

import androidx.compose.ui.graphics.Color

private data class CardBrandSpec(
    val id: String,
    val banglaName: String,
    val englishName: String,
    val gradientColors: List<Color>,
    val accentColor: Color
)
