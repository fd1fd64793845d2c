/*
 * Groups a section's title, icon, accent color and games, private to this file.
 */
package com.example.ui.screens.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.data.model.CasinoGame

private data class HomeFilterSection(
    val title: String,
    val icon: ImageVector,
    val accentColor: Color,
    val games: List<CasinoGame>,
    val casinoCategory: String?,
)
