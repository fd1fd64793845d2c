/*
 * Holds the data for one promotion card; as a data class, its equality and copy use every field.
 */
package com.example.ui.screens.promotions

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

data class PromoItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val badgeText: String,
    val description: String,
    val icon: ImageVector,
    val backgroundBrush: Brush,
    val ctaText: String
)
