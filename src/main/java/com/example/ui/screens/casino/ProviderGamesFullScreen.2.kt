/*
 * Renders one provider tile for a grid, choosing between two layouts from one flag. The compact
 * branch draws a 48dp logo-only box and returns early. Otherwise a 68dp column stacks a 34dp logo
 * box, a 4dp gap and a one-line name. Both branches use the same modifier order, border-width rule
 * and click handling, so selection changes only colours, border width and label weight. The
 * caller's modifier comes first in each chain, so its constraints apply before the tile's own
 * width and height.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ActiveVendor
import com.example.ui.components.ProviderLogoContent
import com.example.ui.theme.winBatePrimary

// The tile that shows one casino provider, either as a logo-only box or as a logo
// with its name beneath it.

private val ProviderTileShape   = RoundedCornerShape(0.dp)
/**
 * These solid fills are used only by the compact logo-only branch; the named tile uses the
 * gradient brushes below instead.
 */
private val ProviderLogoTileIdleBg     = Color(0xFF181D2E)
private val ProviderLogoTileSelectedBg = Color(0xFF111523)
/**
 * This idle border belongs to the compact branch; the named branch writes its own translucent
 * white idle border inline.
 */
private val ProviderLogoTileBorder     = Color(0xFF252D45)
private val ProviderTileSelectedBrush = Brush.verticalGradient(
    listOf(Color(0xFF171B2C), Color(0xFF12162A))
)
private val ProviderTileIdleBrush = Brush.verticalGradient(
    listOf(Color(0xFF0D1121), Color(0xFF0B101D))
)

/**
 * Compact provider-logo cell — highlights the tile border when selected.
 */
@Composable
fun ProviderGridTile(
    vendor: ActiveVendor,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    testTagValue: String,
    modifier: Modifier = Modifier,
    /**
     * When false, the tile renders as a fixed-size logo-only cell
     * (no provider name under the logo). When true, renders the larger logo + name tile.
     */
    showName: Boolean = true,
) {
    // In both layouts a selected tile's border is 0.5dp thicker than an idle one: 1.5dp against
    // 1dp.
    val borderWidth = if (isSelected) 1.5.dp else 1.dp

    // Modifier order matters here. Clickable comes before padding, so the whole 48dp box, inset
    // included, is the touch target, and the border is drawn at the outer edge.
    if (!showName) {
        // Compact logo-only cell: fixed height, border + selected tint applied on the outer Box.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(ProviderTileShape)
                .background(if (isSelected) ProviderLogoTileSelectedBg else ProviderLogoTileIdleBg)
                .border(
                    borderWidth,
                    if (isSelected) winBatePrimary else ProviderLogoTileBorder,
                    ProviderTileShape,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 3.dp, vertical = 4.dp)
                .testTag(testTagValue),
            contentAlignment = Alignment.Center,
        ) {
            // The logo fills whatever the 3dp horizontal and 4dp vertical inset leaves of the box.
            ProviderLogoContent(
                vendor = vendor,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Without this return, the named column below would also be emitted after the compact box.
        return
    }

    val bgBrush = if (isSelected) ProviderTileSelectedBrush else ProviderTileIdleBrush
    // This height is fixed. After the 6dp top and bottom padding, 56dp remain; the 34dp logo box
    // and 4dp spacer take 38dp, which leaves 18dp for the label.
    val tileHeight = 68.dp

    // Content is centred vertically, so any height left over after the logo box, spacer and label
    // is split evenly above and below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(tileHeight)
            .clip(ProviderTileShape)
            .background(bgBrush)
            .border(borderWidth, if (isSelected) winBatePrimary else Color(0x1EFFFFFF), ProviderTileShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .testTag(testTagValue),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo area has a fixed height so it can't force extra tile height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            contentAlignment = Alignment.Center,
        ) {
            ProviderLogoContent(vendor = vendor, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(4.dp))

        // Single-line label; falls back to the vendor code when the name is blank.
        val label = if (vendor.name.isBlank()) vendor.code else vendor.name
        // A name too long for the tile is cut to one line with an ellipsis instead of growing the
        // tile. Selection switches the text to the selection colour and bold weight.
        Text(
            text      = label,
            style     = MaterialTheme.typography.labelSmall.copy(
                color      = if (isSelected) winBatePrimary else Color(0xFFCBD5E1),
                fontSize   = 9.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            ),
            maxLines  = 1,
            overflow  = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
