/*
 * Describes one tappable entry with a title, an icon, an optional badge and count, and a click
 * callback.
 */
package com.example.ui.screens.account

import androidx.compose.ui.graphics.vector.ImageVector

data class MemberCenterItem(
    val title: String,
    val icon: ImageVector,
    val hasBadge: Boolean = false,
    val badgeCount: Int? = null,
    val onClick: () -> Unit
)
