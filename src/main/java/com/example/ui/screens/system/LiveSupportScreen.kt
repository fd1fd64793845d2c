/*
 * The live support chat (SubScreen.LIVE_SUPPORT). Entering opens the thread in the view model,
 * which fetches it and polls it while the screen stays; leaving closes it. The player picks a
 * category, may tap one of its quick problems from the support config (which gets an auto reply at
 * once) or types a message. A guest writes under a guest id and leaves a phone number, which the
 * send asks for; a logged-in player writes under the account.
 */
package com.example.ui.screens.system

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.SupportMessage
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.SupportCatalog
import com.example.util.ValidationUtils
import kotlinx.coroutines.launch

/**
 * Every piece of chat state is read from view model flows, so the screen keeps only the draft text
 * and the guest phone locally. Sending, loading, errors and the chosen category all go through the
 * view model and come back as new flow values that recompose the screen.
 */
@Composable
fun LiveSupportScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val messages by viewModel.supportMessages.collectAsState()
    val isLoading by viewModel.isSupportLoading.collectAsState()
    val isSending by viewModel.isSupportSending.collectAsState()
    val error by viewModel.supportError.collectAsState()
    val category by viewModel.supportSelectedCategory.collectAsState()
    val appConfig by viewModel.appConfig.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val language by viewModel.language.collectAsState()
    // Any language code that starts with "bn", in any case, picks the Bengali strings. Every other
    // code falls back to English.
    val isBn = language.lowercase().startsWith("bn")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }
    // Seeded once from the phone the session manager returns for guest support, or empty when it
    // returns null. Later edits change only this local state until a send passes the number to the
    // view model.
    var guestPhone by remember { mutableStateOf(viewModel.sessionManager.getGuestSupportPhone().orEmpty()) }
    // A guest is answered by phone as well, so a guest sends only with a valid mobile number.
    val canSend = isLoggedIn || ValidationUtils.isValidBdMobile(guestPhone)
    val support = appConfig?.support
    // Recomputed on every recomposition from the current category and support config. Switching
    // the category chip therefore swaps the quick-problem row with no extra state, and a null
    // config is passed through as null.
    val quickProblems = SupportCatalog.quickProblems(category, support)
    val listState = rememberLazyListState()

    // Keyed on Unit, so the thread is opened once when the screen enters composition and closed
    // once when it leaves, not on each recomposition. Without onDispose the view model's thread
    // would stay open after the player goes back.
    DisposableEffect(Unit) {
        viewModel.openLiveSupport()
        onDispose { viewModel.closeLiveSupport() }
    }
    // Keyed on the message count, so it runs when the number of messages changes but not when an
    // existing message changes. It scrolls to the last index, for example index 4 when there are 5
    // messages. The isNotEmpty check keeps an empty list from asking for index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    // The send button and the quick-problem chips share this helper, so both obey the same guards:
    // blank text, or a guest without a valid phone, is dropped silently. takeIf passes the phone
    // only for guests and gives null when logged in. The draft is cleared as soon as the call
    // returns, even when the text came from a chip.
    fun send(text: String) {
        if (text.isBlank() || !canSend) return
        viewModel.sendSupportMessage(text, category, guestPhone.takeIf { !isLoggedIn })
        draft = ""
    }

    // imePadding lifts the whole column above the keyboard, so the input row at the bottom stays
    // visible while typing. The message box takes the leftover height through weight(1f).
    Column(modifier = Modifier.fillMaxSize().background(WinBateBackground).imePadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DrawPart(LiveSupportScreenParts.backIcon) }
            Column(modifier = Modifier.weight(1f)) {
                Text(if (isBn) "লাইভ সাপোর্ট ২৪/৭" else "Live Support 24/7", color = WinBateText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The identity label is read from the view model directly on each recomposition
                // rather than from a collected flow.
                Text(viewModel.getSupportIdentityLabel(), color = WinBateTextMuted, fontSize = 12.sp)
            }
            // The other channels of the support config: the Telegram link.
            val telegram = support?.telegram.orEmpty()
            // The button shows only when the config has a non-blank Telegram value. A null support
            // config or a null field gives an empty string and hides it.
            if (telegram.isNotBlank()) {
                // runCatching absorbs any exception from startActivity, such as no app able to
                // open the URI, so a bad link does nothing instead of crashing the screen.
                IconButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(telegram))) } }) {
                    DrawPart(LiveSupportScreenParts.otherChannelsIcon)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selection compares ids while ignoring case, so a stored category "abc" still marks a
            // spec with id "ABC". A tap only informs the view model, and the new selection comes
            // back through supportSelectedCategory.
            SupportCatalog.categories(support).forEach { spec ->
                FilterChip(
                    selected = spec.id.equals(category, ignoreCase = true),
                    onClick = { viewModel.setSupportCategory(spec.id) },
                    label = { Text("${spec.iconEmoji} ${if (isBn) spec.labelBn else spec.labelEn}") },
                    colors = FilterChipDefaults.filterChipColors(labelColor = WinBateTextMuted, selectedContainerColor = WinBatePrimary, selectedLabelColor = WinBatePrimaryText),
                )
            }
        }

        if (!isLoggedIn) {
            // The error text appears only once something is typed and the number is still invalid.
            // An empty field is not flagged, although it still blocks sending through canSend.
            WinBateTextField(
                value = guestPhone,
                onValueChange = { guestPhone = it },
                label = if (isBn) "আপনার মোবাইল নম্বর" else "Your mobile number",
                placeholder = "01XXXXXXXXX",
                leadingIcon = Icons.Default.Phone,
                errorMessage = if (guestPhone.isNotBlank() && !canSend) (if (isBn) "সঠিক মোবাইল নম্বর দিন" else "Enter a valid mobile number") else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.padding(horizontal = 12.dp),
                testTag = "support_guest_phone",
            )
        }

        // The branches are checked in order, and the first three apply only while the list is
        // empty. Once any message exists, loading and errors no longer replace the list, so the
        // thread stays on screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                isLoading && messages.isEmpty() -> CircularProgressIndicator(color = WinBatePrimary)
                error != null && messages.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.orEmpty(), color = WinBateTextMuted, fontSize = 13.sp)
                    // The retry is launched in the scope remembered by this composition, and that
                    // scope is cancelled when the screen leaves.
                    OutlinedButton(onClick = { scope.launch { viewModel.refreshSupportThread() } }) {
                        DrawPart(LiveSupportScreenParts.retryIcon)
                        Spacer(Modifier.width(6.dp))
                        Text(if (isBn) "আবার চেষ্টা করুন" else "Retry", color = WinBateText)
                    }
                }
                messages.isEmpty() -> Text(
                    if (isBn) "আপনার সমস্যা লিখুন, আমাদের এজেন্ট এখানেই উত্তর দেবেন।" else "Tell us what happened; an agent answers right here.",
                    color = WinBateTextMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(24.dp),
                )
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().testTag("support_messages"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by message id, so a poll that returns the same messages
                    // keeps each bubble's identity and the scroll position. LazyColumn requires
                    // these keys to be unique and throws on a duplicate id.
                    items(messages, key = { it.id }) { SupportBubble(it) }
                }
            }
        }

        // When the category has no quick problems the row is not composed at all and takes no
        // space.
        if (quickProblems.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip is disabled while a send is in flight or while a guest lacks a valid
                // phone. A tap sends the question text through send, so it also clears any draft
                // the player was typing.
                quickProblems.forEach { problem ->
                    AssistChip(
                        onClick = { send(problem.question) },
                        enabled = canSend && !isSending,
                        label = { Text(problem.question) },
                        colors = AssistChipDefaults.assistChipColors(labelColor = WinBateText),
                    )
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = { Text(if (isBn) "মেসেজ লিখুন…" else "Write a message…", color = WinBateTextMuted) },
                modifier = Modifier.weight(1f).testTag("support_input"),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = WinBateText, unfocusedTextColor = WinBateText, focusedBorderColor = WinBatePrimary),
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only for a non-blank draft, a permitted sender and no send in flight. While
            // sending, a spinner replaces the icon and the disabled state prevents a second tap.
            IconButton(
                onClick = { send(draft) },
                enabled = draft.isNotBlank() && canSend && !isSending,
                modifier = Modifier.testTag("support_send"),
            ) {
                if (isSending) CircularProgressIndicator(color = WinBatePrimary, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = WinBatePrimary)
            }
        }
    }
}

/** The player's messages on the right, the agent's on the left. */
@Composable
private fun SupportBubble(message: SupportMessage) {
    // Only a sender of "USER", in any case, counts as the player's own message. Any other sender
    // value is drawn on the left as an agent message.
    val mine = message.sender.equals("USER", ignoreCase = true)
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // Bubbles are capped at 300 dp wide. clip comes before background so the fill follows the
        // rounded corners, and padding comes last so it sits inside the coloured area.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (mine) WinBatePrimary else WinBateSurfaceElevated)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The sender name is shown only on agent bubbles, and only when it is present and not
            // blank.
            if (!mine && !message.senderName.isNullOrBlank()) {
                Text(message.senderName, color = WinBatePrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(message.text, color = if (mine) WinBatePrimaryText else WinBateText, fontSize = 14.sp)
        }
    }
}
