/*
 * Holds a start color, an end color and an icon for one engagement style.
 */
package com.example.ui.screens.system

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EngagementStyle(
    val start: Color,
    val end: Color,
    val icon: ImageVector,
)
