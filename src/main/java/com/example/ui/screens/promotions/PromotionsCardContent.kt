/*
 * Renders a single promotion as a bordered card: a header with a bonus badge and an icon, then
 * title, subtitle and description text, then a full-width claim button. Every visible value comes
 * from the PromoItem, and the three navigation callbacks are handed to claimClickHandler, whose
 * result becomes the button's click action.
 */
package com.example.ui.screens.promotions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.theme.WinBateBorderActiveGold
import com.example.ui.theme.WinBateGoldAmber
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateTextSecondary
import com.example.ui.theme.WinBateYellowLight

/**
 * Callers supply one PromoItem per card plus the three callbacks that may be wired to the claim
 * button.
 */
@Composable
fun PromoItemCard(
    promo: PromoItem,
    onDepositClick: () -> Unit,
    onNavigateToCasino: () -> Unit,
    onNavigateToSports: () -> Unit
) {
    // The gradient and gold border are applied before padding, so they span the full width while
    // the content sits 18dp inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(promo.backgroundBrush)
            .border(1.dp, WinBateBorderActiveGold, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header badge row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Bonus Amount Badge
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(WinBateSurfaceElevated)
                    .border(1.dp, WinBateBorderActiveGold, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // The badge is sized by its text, and SpaceBetween pushes it to the start and the
                // icon to the end of the header row.
                Text(
                    text = promo.badgeText,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = WinBateGoldAmber,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            
            // Special icon
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color(0x33000000)),
                contentAlignment = Alignment.Center
            ) {
                // The null contentDescription means accessibility services skip this icon, so the
                // title and subtitle carry the card's meaning.
                Icon(
                    imageVector = promo.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = WinBateYellowLight
                )
            }
        }

        // Fixed gaps set the rhythm: 14dp under the header, 4dp after the title, 10dp after the
        // subtitle, 16dp before the button.
        Spacer(modifier = Modifier.height(14.dp))

        // Texts Section
        Text(
            text = promo.title,
            color = WinBateText,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The explicit lineHeight parameter takes precedence over any line height in the copied
        // bodyMedium style.
        Text(
            text = promo.subtitle,
            lineHeight = 20.sp,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = WinBateTextSecondary
            )
        )
        Spacer(modifier = Modifier.height(10.dp))
        // As with the subtitle, the 18sp lineHeight argument wins over the bodySmall style's own
        // value.
        Text(
            text = promo.description,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall.copy(
                color = WinBateTextMuted
            )
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Action Trigger Button Area
        val actionText = promo.ctaText
        // The handler is rebuilt only when the promo or any callback changes; if a caller passes
        // new lambda instances on every recomposition, this recomputes each time.
        val clickTarget = remember(promo, onDepositClick, onNavigateToCasino, onNavigateToSports) {
            claimClickHandler(promo, onDepositClick, onNavigateToCasino, onNavigateToSports)
        }

        // The test tag embeds the promo id, so id 7 gives "btn_claim_7"; ids must differ between
        // cards for UI tests to locate each button.
        WinBatePrimaryButton(
            text = actionText,
            onClick = clickTarget,
            modifier = Modifier.fillMaxWidth(),
            testTag = "btn_claim_${promo.id}"
        )
    }
}

/**
 * The claim button's action, routed by the promotion's id.
 */
private fun claimClickHandler(
    promo: PromoItem,
    onDepositClick: () -> Unit,
    onNavigateToCasino: () -> Unit,
    onNavigateToSports: () -> Unit
): () -> Unit = {
    // Each CTA leads to its section; unknown promotions fall back to deposit
    when (promo.id) {
        "casino_cashback" -> onNavigateToCasino()
        "sports_boost" -> onNavigateToSports()
        "welcome_bonus" -> onDepositClick()
        else -> onDepositClick()
    }
}
