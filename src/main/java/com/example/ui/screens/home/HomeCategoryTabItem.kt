/*
 * Holds one category tab's id, two labels and icon.
 */
package com.example.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeCategoryTabItem(
    val id: String,
    val labelEn: String,
    val labelBn: String,
    val icon: ImageVector,
    val motion: TabIconMotion = TabIconMotion.None,
)
