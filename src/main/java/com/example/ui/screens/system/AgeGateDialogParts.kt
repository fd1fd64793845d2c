/*
 * Supplies the fixed pieces of an age-verification dialog: a warning icon, a title, a confirm
 * label and a body column of two paragraphs. Each block is created once as a field of this object
 * through composableLambdaInstance. Each gets its own integer key and false as the tracked flag,
 * since no block reads a changing captured value. The casts expose the blocks as plain function
 * types, so a dialog can pass them straight into its content slots.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateWarning

@Suppress("UNCHECKED_CAST")
internal object AgeGateDialogParts {
    internal val warningIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -1623147596,
        false,
        @Composable {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and the title text carries the message.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = WinBateWarning
            )
        }
    ) as (Composer, Int) -> Unit

    internal val title: (Composer, Int) -> Unit = composableLambdaInstance(
        -546594187,
        false,
        @Composable {
            // The title uses the titleLarge style, read from MaterialTheme during composition, so
            // it follows whatever typography the surrounding theme provides.
            Text(
                text = "Age Verification (18+)",
                color = WinBateText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        }
    ) as (Composer, Int) -> Unit

    // Button content; the RowScope receiver is unused
    internal val confirmLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -346790047,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "I am 18 or older",
                    color = WinBatePrimaryText,
                    fontWeight = FontWeight.Bold
                )
            }
        ) as (RowScope, Composer, Int) -> Unit

    internal val body: (Composer, Int) -> Unit = composableLambdaInstance(
        529959222,
        false,
        @Composable {
            // Only the horizontal centering changes the layout, placing both paragraphs on the
            // column's center line.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Welcome to WinBate. You must be at least 18 years of age or the legal age of majority in your jurisdiction to use this app.",
                    color = WinBateText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                // An 8 dp gap separates the main paragraph from the consent line. The bodySmall
                // style and muted color of that line mark it as secondary text.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "By continuing, you confirm that you meet the age requirements and agree to our Terms of Service.",
                    color = WinBateTextMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    ) as (Composer, Int) -> Unit
}
