/*
 * Holds one prebuilt composable block, a small dismiss icon, as a field of a single object. The
 * same lambda instance is reused whenever a caller passes it as content, so it is not rebuilt on
 * each composition.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateTextMuted

internal object EngagementPopupsParts {
    @Suppress("UNCHECKED_CAST")
    internal val dismissIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        2067297458,
        false,
        @Composable {
            // Sized to 16 dp and given the description "Dismiss", which accessibility services
            // announce for this icon.
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Dismiss",
                modifier = Modifier.size(16.dp),
                tint = WinBateTextMuted
            )
        }
    ) as (Composer, Int) -> Unit
}
