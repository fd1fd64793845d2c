/*
 * Three blocking gates that a caller places in front of the rest of the app: a forced-update
 * screen, a maintenance screen and an age confirmation dialog. The two full screens share one
 * layout, which is a centered column with an icon tile, a title, body text and a single primary
 * button. They differ only in icon tint, texts and the link the button opens. Each button passes
 * its link, or a built-in fallback when the caller's string is blank, to the system as an
 * ACTION_VIEW intent, and the installed app that handles it opens it. None of them keeps state, so
 * leaving a gate is up to the caller, which must stop composing it.
 */
package com.example.ui.screens.system

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryLight
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBateWarning

/**
 * Full-screen blocking state shown when users must move to a new version.
 * The button opens [updateUrl], or a default download link when it is blank.
 */
@Composable
fun UpdateRequiredScreen(updateUrl: String, modifier: Modifier = Modifier) {
    // The context is read here during composition because CompositionLocals cannot be read inside
    // the onClick lambda, so the lambda captures it for startActivity.
    val context = LocalContext.current
    // fillMaxSize with a background makes the screen cover everything behind it. The 28dp padding
    // comes after the background, so the color reaches the edges while the content stays inset.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Modifier order matters here: clip comes before background, so the 72dp square is
            // painted with rounded 20dp corners, and swapping the two would paint a sharp square.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(WinBateSurfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                // With contentDescription set to null, accessibility services skip the icon and
                // read the title text instead.
                Icon(
                    imageVector = Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = WinBatePrimaryLight,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "Update Required",
                color = WinBateText,
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "A new version of PlayHub is available with essential security updates and new features. Please update to continue.",
                color = WinBateTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // ifBlank also treats whitespace as blank, so an updateUrl of "  " falls back to the
            // default link just as an empty string does. The check runs at click time, so it uses
            // the updateUrl from the latest recomposition.
            WinBatePrimaryButton(
                text = "Download Update",
                onClick = {
                    val url = updateUrl.ifBlank { "https://downloads.example/app-official.apk" }
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                },
            )
        }
    }
}

/**
 * Blocking maintenance screen. Shows [message], or a default text when it is blank,
 * and links to support on Telegram.
 */
@Composable
fun MaintenanceScreen(message: String, telegramUrl: String, modifier: Modifier = Modifier) {
    // As on the update screen, the context is captured during composition for use in the button's
    // click handler.
    val context = LocalContext.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(WinBateSurfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Build,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = WinBateWarning,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "System Maintenance",
                color = WinBateText,
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // The fallback is chosen on every composition, so a message made only of spaces or
            // newlines also shows the default text.
            Text(
                message.ifBlank { "We are upgrading our systems to provide an even better gaming experience. Please check back shortly." },
                color = WinBateTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // The support link takes the same ACTION_VIEW path with the same blank-check fallback,
            // so the Telegram link is handed to whichever installed app claims it.
            WinBatePrimaryButton(
                text = "Contact Support on Telegram",
                onClick = {
                    val url = telegramUrl.ifBlank { "https://t.me/example_support" }
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                },
            )
        }
    }
}

/**
 * Hard age verification gate; it cannot be dismissed without accepting.
 */
@Composable
fun AgeGateDialog(onAccept: () -> Unit) {
    val context = LocalContext.current
    // Because onDismissRequest does nothing, tapping outside or pressing back leaves the dialog on
    // screen and onAccept is the only exit. This function does not record the acceptance, so the
    // caller must hold the state that stops showing the dialog.
    AlertDialog(
        onDismissRequest = { /* hard modal — dismissal must be explicit via the accept button */ },
        confirmButton = {
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary),
            ) {
                Text("I Agree")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = WinBateWarning,
            )
        },
        title = {
            Text("Age Verification", color = WinBateText)
        },
        text = {
            Text(
                "You must be 18 years or older to use this app.",
                color = WinBateTextMuted,
            )
        },
        containerColor = WinBateSurfaceElevated,
    )
}
