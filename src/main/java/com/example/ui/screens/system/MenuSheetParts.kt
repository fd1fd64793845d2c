/*
 * Provides two fixed composable blocks for a menu sheet: a small rounded bar and a close icon.
 * Each is created once with composableLambdaInstance and cast to a function of a Composer and an
 * Int, so it can be handed to slot parameters.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("UNCHECKED_CAST")
internal object MenuSheetParts {
    internal val dragHandle: (Composer, Int) -> Unit = composableLambdaInstance(
        -278894987,
        false,
        @Composable {
            // Modifier order matters here. Padding comes before size, so the 40 by 4 dp bar takes
            // 18 dp of height in total (10 above, 4 bar, 4 below). Clip comes before background,
            // so the fill is rounded. The 999 dp corner radius is far beyond half the 4 dp height,
            // which gives the bar fully round ends.
            Box(
                modifier =
                    Modifier.padding(top = 10.dp, bottom = 4.dp)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x4D94A3B8))
            )
        }
    ) as (Composer, Int) -> Unit

    internal val closeIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        1599293475,
        false,
        @Composable {
            // The tint is a fixed color literal rather than a theme value, so it does not follow
            // theme changes.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close Menu",
                tint = Color(0xFF94A3B8)
            )
        }
    ) as (Composer, Int) -> Unit
}
