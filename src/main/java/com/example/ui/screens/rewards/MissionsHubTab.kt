/*
 * Defines the three tabs of the missions hub, each pairing a key string, a display title, an icon
 * and the accent color used while that tab is active.
 */
package com.example.ui.screens.rewards

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

enum class MissionsHubTab(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val activeColor: Color
) {
    /**
     * Declaration order sets the ordinals and the order of entries: RUNNING, UPCOMING, then
     * CLAIMED.
     */
    RUNNING("running", "আজকের চলমান", Icons.Filled.LocalFireDepartment, RewardsThemeTokens.GoldPrimary),
    UPCOMING("upcoming", "আসন্ন মিশন", Icons.Outlined.Schedule, RewardsThemeTokens.PurpleStart),
    CLAIMED("claimed", "ক্লেইম মিশন", Icons.Outlined.CheckCircle, RewardsThemeTokens.EmeraldAccent)
}
