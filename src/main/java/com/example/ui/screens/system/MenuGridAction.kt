/*
 * Describes one grid entry: a label, an icon, an optional badge text, a tag and a click callback.
 */
package com.example.ui.screens.system

import androidx.compose.ui.graphics.vector.ImageVector

private data class MenuGridAction(
    val label: String,
    val icon: ImageVector,
    val badgeText: String? = null,
    val tag: String,
    val onClick: () -> Unit,
)
