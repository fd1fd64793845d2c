/*
 * Keeps three icon blocks for a support screen (back, other channels and retry) as fields of one
 * object. Each is wrapped once by composableLambdaInstance with a fixed integer key. An unchecked
 * cast exposes each as a plain function of a Composer and an Int, which callers pass wherever icon
 * content is expected.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateSecondaryGold
import com.example.ui.theme.WinBateText

@Suppress("UNCHECKED_CAST")
internal object LiveSupportScreenParts {
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        1390152410,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = WinBateText
            )
        }
    ) as (Composer, Int) -> Unit

    internal val otherChannelsIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        1242792849,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.AlternateEmail,
                contentDescription = "Other Channels",
                tint = WinBateSecondaryGold
            )
        }
    ) as (Composer, Int) -> Unit

    internal val retryIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -1516936648,
        false,
        @Composable {
            // Only the retry icon is shrunk to 16 dp. The back and channel icons keep the default
            // Icon size.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Retry",
                modifier = Modifier.size(16.dp),
                tint = WinBateText
            )
        }
    ) as (Composer, Int) -> Unit
}
