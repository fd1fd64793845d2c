/*
 * Renders a modal update prompt from an OtaUpdateUiState and sends the user's taps back through
 * three callbacks; it holds no download or install logic itself. The state's stage drives almost
 * everything: the hero icon, whether the progress block, permission notice or error line appear,
 * and the action button's label, enabled flag and target callback. One rule controls dismissal in
 * four places: the dismiss lambda, the DialogProperties flags, a BackHandler and the visibility of
 * the Later button. Under that rule a forced update or a running download cannot be closed.
 * Progress is animated once and reused by the percent text, the bar and the button label.
 */
package com.example.ui.screens.system

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.AppVersionInfo
import java.util.Locale

/**
 * Bengali-language OTA update dialog. Renders the version badge, title,
 * release notes checklist, download progress bar with MB indicator,
 * the install-permission notice, an error message and the action buttons.
 */
@Composable
fun OtaUpdateDialog(
    state: OtaUpdateUiState,
    onUpdateNow: () -> Unit,
    onGrantInstallPermission: () -> Unit,
    onDismiss: () -> Unit
) {
    // Nothing renders without version info. Both checks return before any remember or animation
    // call, so hiding the dialog drops the animated progress. When the dialog reappears,
    // animateFloatAsState starts at the current target instead of sweeping up from the old value.
    val info: AppVersionInfo = state.versionInfo ?: return
    if (!state.visible) return

    // Progress is clamped to 0..1 before animating, so out-of-range values from the state cannot
    // push the bar past its ends. Each new target is tweened toward, so jumps in reported progress
    // show as smooth movement.
    val animatedProgress by animateFloatAsState(
        targetValue = state.progress.coerceIn(0f, 1f),
        label = "ota_download_progress"
    )
    // The percent follows the animated value, not the raw progress, so the text and the bar move
    // together. Example: an animated value of 0.456 gives 45.6, which toInt truncates to 45, shown
    // as "45%".
    val progressPercent = (animatedProgress * 100f).toInt().coerceIn(0, 100)

    // Local palette shared by every section. bgPrimary also serves as the button's content colour,
    // so the label and spinner stay dark on the gold container.
    val bgPrimary = Color(0xFF070D1E)
    val surfaceCard = Color(0xFF0E162E)
    val accentGold = Color(0xFFF59E0B)
    val accentGoldBright = Color(0xFFFBBF24)
    val textLight = Color(0xFFFFFFFF)
    val textMuted = Color(0xFF94A3B8)
    val borderGold = Color(0x4DF59E0B)

    // Dismissal is blocked for force updates and while a download is running.
    val dismissRequest = remember(state, onDismiss) {
        {
            // This is keyed on state and onDismiss, so every new state yields a new lambda that
            // checks the current stage. An unkeyed lambda would keep the first stage it captured
            // and could let a running download be dismissed.
            if (!state.isForceUpdate && state.stage != OtaDownloadStage.DOWNLOADING) {
                onDismiss()
            }
        }
    }

    // Back press and outside taps are switched off under the same condition as dismissRequest.
    // usePlatformDefaultWidth is false, so the card's own widthIn(max = 460.dp) sets the width
    // instead of the platform dialog width.
    val properties = DialogProperties(
        dismissOnBackPress = !state.isForceUpdate && state.stage != OtaDownloadStage.DOWNLOADING,
        dismissOnClickOutside = !state.isForceUpdate && state.stage != OtaDownloadStage.DOWNLOADING,
        usePlatformDefaultWidth = false
    )

    Dialog(
        onDismissRequest = dismissRequest,
        properties = properties
    ) {
        // Swallow back presses while the dialog can't be dismissed.
        if (state.isForceUpdate || state.stage == OtaDownloadStage.DOWNLOADING) {
            // The dialog already ignores back presses when blocked. This handler also consumes
            // them inside the dialog content through its empty body. It is composed only under the
            // blocking condition, so it leaves composition once the download ends or the update is
            // no longer forced.
            BackHandler(enabled = true) { /* swallow */ }
        }

        // Modifier order matters here. The 20dp padding comes before clip and background, so that
        // margin stays transparent outside the card. The 22dp padding comes after border, so
        // content sits inside the gold outline. Example: on a 400dp-wide window the card is 360dp
        // wide; on a 600dp window it stops at 460dp.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(surfaceCard)
                .border(1.5.dp, borderGold, RoundedCornerShape(24.dp))
                .padding(22.dp)
                .testTag("ota_update_dialog")
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // ── Hero badge ────────────────────────────────────────
                val icon = when (state.stage) {
                    // INSTALLING shows a check mark and DOWNLOADING a download cloud. IDLE,
                    // AWAITING_INSTALL_PERMISSION and ERROR all fall through to the sparkle icon.
                    OtaDownloadStage.INSTALLING -> Icons.Filled.CheckCircle
                    OtaDownloadStage.DOWNLOADING -> Icons.Filled.CloudDownload
                    else -> Icons.Filled.AutoAwesome
                }
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(
                                    Color(0x3DF59E0B),
                                    Color(0x12F59E0B)
                                )
                            )
                        )
                        .border(1.5.dp, borderGold, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = "Zentrix Update",
                        tint = accentGoldBright,
                        modifier = Modifier.size(34.dp)
                    )
                }

                Spacer(Modifier.height(14.dp))

                // ── Version badge + install size ──────────────────────
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0x26F59E0B))
                            .border(1.dp, borderGold, RoundedCornerShape(999.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                            .testTag("ota_update_version_badge")
                    ) {
                        // Leading "v" or "V" markers are stripped and a lowercase "v" is added
                        // back, so "1.2", "v1.2" and "V1.2" all render as "v1.2". Because both
                        // removals run, "vV1.2" also ends up as "v1.2".
                        Text(
                            text = "v" + info.version.removePrefix("v").removePrefix("V"),
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = accentGoldBright,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                    // The declared fileSizeMb wins whenever it is non-null. The downloaded total
                    // is used only when it exceeds 0.1, since smaller values are treated as
                    // unknown. A declared size of zero or less is still chosen over the fallback,
                    // and the check below then hides the chip. Example: fileSizeMb null and
                    // totalMb 24.37 gives a chip reading "24.4 MB".
                    val sizeMb = info.fileSizeMb ?: state.totalMb.takeIf { it > 0.1 }
                    if (sizeMb != null && sizeMb > 0.0) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(bgPrimary)
                                .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(999.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            // Locale.US keeps a dot as the decimal separator and Latin digits
                            // whatever the device locale is. The same applies to the MB figures in
                            // the progress row.
                            Text(
                                text = String.format(Locale.US, "%.1f MB", sizeMb),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = textMuted,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        }
                    }
                }

                // The title below falls back to a fixed Bengali headline when the server title is
                // null or blank.
                Spacer(Modifier.height(12.dp))

                // ── Title ────────────────────────────────────────────
                Text(
                    text = info.title?.takeIf { it.isNotBlank() }
                        ?: "Zentrix অফিসিয়াল নতুন ভার্সন আপডেট!",
                    color = textLight,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 26.sp
                    )
                )

                Spacer(Modifier.height(12.dp))

                // ── Release notes checklist ──────────────────────────
                val notes = info.releaseNotes?.takeIf { it.isNotBlank() }
                    ?: "সুপার ফাস্ট ডিপোজিট গেটওয়ে, নতুন লাইভ ক্যাসিনো ও স্লট গেম, এবং আরও মসৃণ গেমিং অভিজ্ঞতা।"
                // The notes are split on newlines, trimmed, and lose a leading "- ", "* " or "• "
                // marker so that they don't get a second bullet when rendered. Blank lines are
                // dropped. Example: "- Faster\n\n* Fixes" becomes ["Faster", "Fixes"]. Notes
                // without newlines become a single item, and the built-in fallback text is also
                // one item.
                val items = notes.split("\n")
                    .map { it.trim().removePrefix("- ").removePrefix("* ").removePrefix("• ") }
                    .filter { it.isNotBlank() }

                // The box is capped at 160dp and the inner column scrolls, so long notes cannot
                // push the action buttons off screen.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(bgPrimary)
                        .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each item gets its own bullet glyph. Top alignment keeps the bullet
                        // level with the first line when the item text wraps.
                        items.forEach { item ->
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "•",
                                    color = accentGoldBright,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(end = 8.dp)
                                )
                                Text(
                                    text = item,
                                    color = Color(0xFFE2E8F0),
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 13.5.sp,
                                        lineHeight = 19.sp
                                    )
                                )
                            }
                        }
                    }
                }

                // ── Download progress + state ────────────────────────
                if (state.stage == OtaDownloadStage.DOWNLOADING || state.stage == OtaDownloadStage.INSTALLING) {
                    // The progress block appears only while downloading or installing. In every
                    // other stage the notes go straight to the permission notice, the error line
                    // or the buttons.
                    Spacer(Modifier.height(16.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Installing shows a fixed Bengali status line. Otherwise the text is
                        // "downloaded / total", with the total shown as "..." while totalMb is 0.1
                        // or less, meaning the size is not yet known. Example: 12.34 of 48.0 reads
                        // "12.3 MB / 48.0 MB", and with no total it reads "12.3 MB / ...".
                        val statusText = if (state.stage == OtaDownloadStage.INSTALLING) {
                            "ইনস্টলার চালু হচ্ছে..."
                        } else {
                            val total = if (state.totalMb > 0.1) {
                                String.format(Locale.US, "%.1f MB", state.totalMb)
                            } else "..."
                            val current = String.format(Locale.US, "%.1f MB", state.downloadedMb)
                            "$current / $total"
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = statusText,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = textMuted
                                )
                            )
                            Text(
                                text = "$progressPercent%",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    color = accentGoldBright,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Installing pins the bar at full no matter what progress still says.
                        // Downloading uses the same animated value as the percent label, so the
                        // two stay in step.
                        LinearProgressIndicator(
                            progress = {
                                if (state.stage == OtaDownloadStage.INSTALLING) 1f else animatedProgress
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .testTag("ota_update_progress_bar"),
                            color = accentGold,
                            trackColor = Color(0xFF1E293B)
                        )
                    }
                }

                // ── Awaiting install permission notice ───────────────
                if (state.stage == OtaDownloadStage.AWAITING_INSTALL_PERMISSION) {
                    // This shown only in AWAITING_INSTALL_PERMISSION. The notice tells the user to
                    // allow installs from this source in settings, and the action button below
                    // then calls onGrantInstallPermission.
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0x1FF59E0B))
                            .border(1.dp, borderGold, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Security,
                            contentDescription = null,
                            tint = accentGoldBright,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "অফিসিয়াল APK ইনস্টল করতে অনুগ্রহ করে সেটিংস থেকে \"Allow from this source\" অনুমতি দিন।",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = textLight,
                                lineHeight = 17.sp
                            )
                        )
                    }
                }

                // ── Error notice ────────────────────────────────────
                if (state.stage == OtaDownloadStage.ERROR && !state.errorMessage.isNullOrBlank()) {
                    // The error text appears only when the stage is ERROR and the message is not
                    // null or blank. An ERROR with no message shows just the retry button.
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = state.errorMessage.orEmpty(),
                        color = Color(0xFFF43F5E),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(Modifier.height(20.dp))

                // ── Action button ────────────────────────────────────
                val buttonText = when (state.stage) {
                    // This when has no else branch and covers all five stages. A new
                    // OtaDownloadStage value therefore fails to compile here until it gets a
                    // label.
                    OtaDownloadStage.DOWNLOADING -> "ডাউনলোড হচ্ছে... $progressPercent%"
                    OtaDownloadStage.INSTALLING -> "ইনস্টল করা হচ্ছে..."
                    OtaDownloadStage.AWAITING_INSTALL_PERMISSION -> "অনুমতি দিন এবং ইনস্টল করুন"
                    OtaDownloadStage.ERROR -> "আবার চেষ্টা করুন (Retry Update)"
                    OtaDownloadStage.IDLE -> "এখনই আপডেট করুন (Update Now)"
                }
                // The button is disabled only while downloading. In INSTALLING it stays enabled,
                // and a tap falls to the else branch, which calls onUpdateNow again.
                val isButtonEnabled = state.stage != OtaDownloadStage.DOWNLOADING

                Button(
                    onClick = {
                        when (state.stage) {
                            // AWAITING_INSTALL_PERMISSION routes to the permission callback. IDLE,
                            // ERROR and INSTALLING all call onUpdateNow. The DOWNLOADING branch is
                            // a guard only, since the disabled button cannot be tapped in that
                            // stage.
                            OtaDownloadStage.AWAITING_INSTALL_PERMISSION -> onGrantInstallPermission()
                            OtaDownloadStage.DOWNLOADING -> Unit // no-op while downloading
                            else -> onUpdateNow()
                        }
                    },
                    enabled = isButtonEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTag("ota_update_action_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentGold,
                        contentColor = bgPrimary,
                        disabledContainerColor = Color(0x66F59E0B),
                        disabledContentColor = bgPrimary
                    )
                ) {
                    // A small spinner in the dark content colour sits before the label while
                    // downloading or installing. The label itself carries the live percent only
                    // during the download.
                    if (state.stage == OtaDownloadStage.DOWNLOADING || state.stage == OtaDownloadStage.INSTALLING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = bgPrimary,
                            strokeWidth = 2.5.dp
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    Text(
                        text = buttonText,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 14.sp
                        )
                    )
                }

                // ── Later (defer) ────────────────────────────────────
                if (!state.isForceUpdate && state.stage != OtaDownloadStage.DOWNLOADING) {
                    // This appears under the same condition as dismissRequest. The button calls
                    // onDismiss directly, bypassing that lambda, so hiding it is what keeps a
                    // forced update or a running download from being deferred here.
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .testTag("ota_update_dismiss_button")
                    ) {
                        Text(
                            text = "পরে করুন (Later)",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = textMuted,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
    }
}
