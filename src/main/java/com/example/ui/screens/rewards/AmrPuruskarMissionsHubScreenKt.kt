/*
 * Draws a private full-width rounded card that stacks an icon, a bold title and a smaller
 * subtitle, all centred, using colours from RewardsThemeTokens.
 */
package com.example.ui.screens.rewards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MissionsEmptyState(icon: ImageVector, title: String, subtitle: String) {
    // Modifier order matters: clip comes before background so the fill stays inside the 14.dp
    // rounded corners, the border reuses that shape so its outline lines up, and padding comes
    // last so the content sits inside the border.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(RewardsThemeTokens.cardBgDark).border(1.dp, RewardsThemeTokens.cardBorderDefault, RoundedCornerShape(14.dp)).padding(horizontal = 18.dp, vertical = 26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription means screen readers skip the icon, leaving the title and
        // subtitle to carry the meaning.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = RewardsThemeTokens.textSlate400)
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = title, color = RewardsThemeTokens.textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(4.dp))
        // The 17.sp line height on 12.sp text keeps a centred subtitle readable when it wraps.
        Text(text = subtitle, color = RewardsThemeTokens.textSlate400, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
    }
}
