/*
 * The engagement popups that the view model's coordinator schedules over the tabs: the modal, the
 * heads-up banner that is dragged upwards to go away, and the inbox of the popups that apply now.
 * A primary action goes through the view model's onEngagementCta (which may claim a target) and
 * then to the caller, which navigates by the popup's action.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.WinBateModalBackground
import com.example.ui.theme.WinBateSecondaryGold
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.EngagementAction
import com.example.util.EngagementKind
import com.example.util.EngagementPopup
import com.example.util.EngagementPopupEngine
import com.example.util.RewardsTargetsParser
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Shows the modal and the heads-up banner whenever the view model holds one, and the inbox while
 * [showInbox]. [onAction] gets the action of the popup whose primary button was tapped.
 */
@Composable
fun EngagementPopups(
    viewModel: MainViewModel,
    showInbox: Boolean,
    onCloseInbox: () -> Unit,
    onAction: (EngagementAction) -> Unit,
) {
    // Each flow is collected as Compose state, so a new modal, banner or inbox list from the view
    // model recomposes this function, and a null value removes that surface.
    val modal by viewModel.engagementModal.collectAsState()
    val headsUp by viewModel.engagementHeadsUp.collectAsState()
    val inbox by viewModel.engagementInbox.collectAsState()
    val language by viewModel.language.collectAsState()
    // The modal, the banner and the inbox all share this handler. The view model's onEngagementCta
    // always runs first and the caller's onAction second, so the view model sees the tap before
    // the caller acts on the popup's action.
    val open: (EngagementPopup) -> Unit = { popup ->
        viewModel.onEngagementCta(popup)
        onAction(popup.action)
    }

    // The banner and the modal are checked on their own, so both can be on screen together. Each
    // stays up until the view model sets its flow back to null, because the dismiss callbacks only
    // call into the view model.
    headsUp?.let { popup ->
        EngagementHeadsUpBanner(popup, onCta = { open(popup) }, onDismiss = viewModel::dismissEngagementHeadsUp)
    }
    modal?.let { popup ->
        EngagementModal(popup, onCta = { open(popup) }, onDismiss = viewModel::dismissEngagementModal)
    }
    // The inbox is shown only while the caller's flag is set. Opening an entry calls onCloseInbox
    // before open, so the inbox dialog is closed before the popup's action runs. isBn compares a
    // lowercased prefix: "bn-BD" gives true and "en" gives false.
    if (showInbox) {
        EngagementInbox(
            popups = inbox,
            isBn = language.lowercase().startsWith("bn"),
            onOpen = { popup ->
                onCloseInbox()
                open(popup)
            },
            onDismiss = onCloseInbox,
        )
    }
}

/** Draws one of the prebuilt blocks of this package's *Parts objects. */
@Composable
internal fun DrawPart(part: (Composer, Int) -> Unit) = part(currentComposer, 0)

/**
 * Maps each kind to a gradient start color, an end color and an icon. This when has no else
 * branch, so adding a kind means adding a row here before the when is exhaustive again.
 * style.start is also used for accent text, progress bars and the modal button.
 */
private fun styleOf(kind: EngagementKind): EngagementStyle = when (kind) {
    EngagementKind.REWARD_READY -> EngagementStyle(Color(0xFFF59E0B), Color(0xFFFBBF24), Icons.Filled.CardGiftcard)
    EngagementKind.NEW_MISSION -> EngagementStyle(Color(0xFF2563EB), Color(0xFF38BDF8), Icons.Filled.TrackChanges)
    EngagementKind.STREAK_AT_RISK -> EngagementStyle(Color(0xFFFF6A00), Color(0xFFF43F5E), Icons.Filled.LocalFireDepartment)
    EngagementKind.RESET_SOON -> EngagementStyle(Color(0xFFF43F5E), Color(0xFFEC4899), Icons.Filled.Timer)
    EngagementKind.ALMOST_THERE -> EngagementStyle(Color(0xFF10B981), Color(0xFF34D399), Icons.Filled.Bolt)
    EngagementKind.GUEST_WELCOME -> EngagementStyle(Color(0xFFA855F7), Color(0xFFEC4899), Icons.Filled.Celebration)
    EngagementKind.SECRET_UPCOMING -> EngagementStyle(Color(0xFF6366F1), Color(0xFFA855F7), Icons.Filled.Lock)
    EngagementKind.LOW_BALANCE -> EngagementStyle(Color(0xFF64748B), Color(0xFF94A3B8), Icons.Filled.AccountBalanceWallet)
}

/** The reward line: masked while the popup hides the amount. */
private fun rewardText(popup: EngagementPopup): String? = popup.rewardAmount?.let {
    "৳" + if (popup.maskReward) EngagementPopupEngine.maskAmount(it) else EngagementPopupEngine.fmt(it)
}

/**
 * Draws a circle size dp wide, filled with a linear gradient from start to end, with the icon at
 * half the size by integer division. For example, 40 gives a 20 dp icon and 35 would give 17. The
 * icon has no content description because the text beside it carries the meaning.
 */
@Composable
private fun KindBadge(style: EngagementStyle, size: Int) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(style.start, style.end))),
        contentAlignment = Alignment.Center,
    ) {
        Icon(style.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size((size / 2).dp))
    }
}

@Composable
private fun EngagementModal(popup: EngagementPopup, onCta: () -> Unit, onDismiss: () -> Unit) {
    val style = styleOf(popup.kind)
    // Dialog sends back presses and taps outside the card to onDismiss, the same callback as the
    // close icon and the later button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(WinBateModalBackground)
                .padding(20.dp)
                .testTag("engagement_modal"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                KindBadge(style, 40)
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the eyebrow take all the row width that the badge and the 32 dp
                // close button leave, which pushes the close button to the end.
                Text(popup.eyebrow, color = style.start, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    DrawPart(EngagementPopupsParts.dismissIcon)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(popup.title, color = WinBateText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text(popup.body, color = WinBateTextMuted, fontSize = 13.sp, lineHeight = 18.sp)
            // The spacer is inside the let, so no gap is left when the popup has no reward amount.
            rewardText(popup)?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = WinBateSecondaryGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            popup.progressPercent?.let { percent ->
                Spacer(Modifier.height(10.dp))
                // The percent is clamped before it is scaled. For example, 130 draws a full bar
                // (1.0), -5 draws an empty one and 45 draws 0.45.
                LinearProgressIndicator(
                    progress = { percent.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = style.start,
                    trackColor = WinBateSurfaceElevated,
                )
            }
            val end = popup.countdownEndMillis
            // The countdown needs both an end time and a label. If either one is null, the spacer
            // is left out as well.
            if (end != null && popup.countdownLabel != null) {
                Spacer(Modifier.height(10.dp))
                EngagementCountdown(popup.countdownLabel, end)
            }
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onCta,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = style.start, contentColor = Color.White),
            ) {
                Text(popup.ctaLabel, fontWeight = FontWeight.Bold)
            }
            // The later button calls onDismiss, the same callback as the close icon, so both end
            // the modal the same way.
            TextButton(onClick = onDismiss) {
                Text(popup.laterLabel, color = WinBateTextMuted)
            }
        }
    }
}

/** "Resets in 02:14:09", ticking every second down to zero. */
@Composable
private fun EngagementCountdown(label: String, endMillis: Long) {
    // now starts at the wall clock when this call first enters composition. It is kept across
    // recompositions, so the loop below is the only thing that moves it forward.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keying on endMillis restarts the ticker when the end time changes. The loop exits once now
    // reaches the end, so nothing keeps ticking after zero.
    LaunchedEffect(endMillis) {
        while (now.longValue < endMillis) {
            delay(1_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // The remaining milliseconds are turned into whole seconds, with the fraction dropped. For
    // example, 8,529,400 ms gives 8529 s and 999 ms gives 0. Once the end has passed,
    // coerceAtLeast keeps the value at 0 instead of going negative.
    val seconds = ((endMillis - now.longValue) / 1000L).coerceAtLeast(0L)
    Text("$label ${RewardsTargetsParser.formatCountdownHms(seconds)}", color = WinBateTextMuted, fontSize = 12.sp)
}

/** The banner at the top of the screen: a tap runs its action, a drag upwards dismisses it. */
@Composable
private fun EngagementHeadsUpBanner(popup: EngagementPopup, onCta: () -> Unit, onDismiss: () -> Unit) {
    val style = styleOf(popup.kind)
    // The offset is remembered per popup key, so a new popup starts at 0 even if the last one was
    // dragged.
    val dragY = remember(popup.key) { mutableStateOf(0f) }
    // Modifier order matters here. The offset comes before pointerInput and clickable, so the
    // touch area moves with the banner. The outer padding comes before clip, so it stays an
    // unclipped margin. clickable comes after clip and background, so its ripple keeps the rounded
    // shape. pointerInput is keyed on popup.key, so the drag handler starts again with this
    // popup's onDismiss and dragY.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .offset { IntOffset(0, dragY.value.roundToInt()) }
            .pointerInput(popup.key) { engagementHeadsUpDrag(onDismiss, dragY) }
            .clip(RoundedCornerShape(16.dp))
            .background(WinBateSurfaceElevated)
            .clickable(onClick = onCta)
            .padding(12.dp)
            .testTag("engagement_heads_up"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KindBadge(style, 36)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(popup.eyebrow, color = style.start, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // The title is cut to one line and the body to two, both with an ellipsis, so long
            // text keeps the banner short.
            Text(popup.title, color = WinBateText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(popup.body, color = WinBateTextMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
            DrawPart(EngagementPopupsParts.dismissIcon)
        }
    }
}

/** Every popup that applies now; a tap runs its action. */
@Composable
private fun EngagementInbox(popups: List<EngagementPopup>, isBn: Boolean, onOpen: (EngagementPopup) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(WinBateModalBackground)
                .padding(16.dp)
                .testTag("engagement_inbox"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (isBn) "ইনবক্স" else "Inbox", color = WinBateText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    DrawPart(EngagementPopupsParts.dismissIcon)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The empty message is drawn above the LazyColumn, which is still emitted with no
            // items.
            if (popups.isEmpty()) {
                Text(if (isBn) "এখন নতুন কিছু নেই" else "Nothing new right now", color = WinBateTextMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by popup.key, so rows keep their identity when the inbox list
                // changes. LazyColumn requires these keys to be unique within the list.
                items(popups, key = { it.key }) { popup ->
                    val style = styleOf(popup.kind)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(WinBateSurfaceElevated)
                            .clickable { onOpen(popup) }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KindBadge(style, 32)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(popup.title, color = WinBateText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(popup.ctaLabel, color = style.start, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // The reward sits at the end of the row only when rewardText gives a
                        // value, and it is masked the same way as in the modal.
                        rewardText(popup)?.let { Text(it, color = WinBateSecondaryGold, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
