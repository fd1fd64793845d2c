/*
 * Builds one reusable composable lambda that draws a full-width header row. The row holds a
 * rounded square badge with a tinted icon, a 12 dp gap, and then a column that stacks a bold title
 * over a smaller, muted subtitle. The lambda takes no parameters and reads only theme colors and
 * MaterialTheme typography, so it draws the same content each time it is invoked.
 */
package com.example.ui.screens.promotions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateGoldAmber
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted

/**
 * As a singleton object, the lambda is created once and the same instance is shared by every
 * caller.
 */
object PromotionsScreenParts {
    // Header bar of the promotions screen: gift icon badge next to a title and subtitle.
    val promotionsHeader: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(WinBateBackground)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(WinBateSurfaceElevated),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.CardGiftcard,
                    contentDescription = "Offers",
                    modifier = Modifier.size(22.dp),
                    tint = WinBateGoldAmber
                )
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "\u098f\u0995\u09cd\u09b8\u0995\u09cd\u09b2\u09c1\u09b8\u09bf\u09ad \u0985\u09ab\u09be\u09b0 \u0993 \u09ac\u09cb\u09a8\u09be\u09b8",
                    color = WinBateText,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "\u09aa\u09cd\u09b0\u09a4\u09bf\u09a6\u09bf\u09a8\u09c7\u09b0 \u09b8\u09cd\u09aa\u09c7\u09b6\u09be\u09b2 \u09b0\u09bf\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1\u09b8 \u0993 \u09aa\u09cd\u09b0\u09ae\u09cb\u09b6\u09a8",
                    color = WinBateTextMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
