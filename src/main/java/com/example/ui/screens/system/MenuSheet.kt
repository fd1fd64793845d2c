/*
 * The menu sheet: a bottom sheet with a grid of actions that open the app's sub-screens. Actions
 * that need an account lead a guest to the login instead. Live support carries the number of
 * unread support replies, and the inbox the number of engagement popups that apply now.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.screens.SubScreen
import com.example.ui.theme.WinBateModalBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateRoseCancel
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.viewmodel.MainViewModel

/*
 * Describes one grid entry: a label, an icon, an optional badge text, a tag and a click callback.
 */
private data class MenuGridAction(
    val label: String,
    val icon: ImageVector,
    val badgeText: String? = null,
    val tag: String,
    val onClick: () -> Unit,
)

/** [onOpen] gets the sub-screen to show; the sheet closes itself through [onDismiss] first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuSheet(
    viewModel: MainViewModel,
    onOpen: (SubScreen) -> Unit,
    onOpenInbox: () -> Unit,
    onDismiss: () -> Unit,
) {
    val language by viewModel.language.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val supportUnread by viewModel.supportUnreadCount.collectAsState()
    val inbox by viewModel.engagementInbox.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    /**
     * Chooses the Bengali or English string from the language collected above, so every label
     * switches when the language flow emits.
     */
    fun text(bn: String, en: String) = if (isBn) bn else en
    /**
     * Returns a click handler rather than navigating right away, so each action keeps its own
     * target screen. The handler dismisses the sheet first. With needsAccount true, a guest is
     * sent to LOGIN instead: for example, Wallet opens LOGIN for a guest, while Rewards, built
     * with false, opens for everyone.
     */
    fun open(screen: SubScreen, needsAccount: Boolean = true): () -> Unit = {
        onDismiss()
        onOpen(if (needsAccount && !isLoggedIn) SubScreen.LOGIN else screen)
    }
    /**
     * Gives badge text only for a positive count: 3 becomes "3", while 0 or a negative value
     * becomes null, which hides the badge.
     */
    fun count(n: Int) = n.takeIf { it > 0 }?.toString()

    /**
     * Rebuilt on every recomposition. Guests get Log in and Register first, so their grid has 14
     * tiles against 12 for a logged-in player.
     */
    val actions = buildList {
        if (!isLoggedIn) {
            add(MenuGridAction(text("লগইন", "Log in"), Icons.AutoMirrored.Filled.Login, tag = "menu_login", onClick = open(SubScreen.LOGIN, false)))
            add(MenuGridAction(text("রেজিস্টার", "Register"), Icons.Default.PersonAdd, tag = "menu_register", onClick = open(SubScreen.REGISTER, false)))
        }
        add(MenuGridAction(text("ডিপোজিট", "Deposit"), Icons.Default.AddCard, tag = "menu_deposit", onClick = open(SubScreen.FULL_DEPOSIT)))
        add(MenuGridAction(text("উত্তোলন", "Withdraw"), Icons.Default.Payments, tag = "menu_withdraw", onClick = open(SubScreen.FULL_WITHDRAW)))
        add(MenuGridAction(text("ওয়ালেট", "Wallet"), Icons.Default.AccountBalanceWallet, tag = "menu_wallet", onClick = open(SubScreen.WALLET)))
        add(MenuGridAction(text("পুরস্কার", "Rewards"), Icons.Default.EmojiEvents, tag = "menu_rewards", onClick = open(SubScreen.REWARDS_MISSIONS, false)))
        add(MenuGridAction(text("মিশন", "Missions"), Icons.Default.TrackChanges, tag = "menu_missions", onClick = open(SubScreen.MISSIONS, false)))
        // The arguments are positional here: the unread count becomes the badge and the tag
        // follows it. needsAccount is false, so guests open live support directly.
        add(MenuGridAction(text("লাইভ সাপোর্ট", "Live support"), Icons.Default.SupportAgent, count(supportUnread), "menu_live_support", open(SubScreen.LIVE_SUPPORT, false)))
        // The inbox bypasses open: it has no sub-screen and no account check. It dismisses the
        // sheet, then calls onOpenInbox, and its badge is the size of the engagement inbox list.
        add(MenuGridAction(text("ইনবক্স", "Inbox"), Icons.Default.Inbox, count(inbox.size), "menu_inbox") { onDismiss(); onOpenInbox() })
        add(MenuGridAction(text("অনুরোধ", "Requests"), Icons.Default.History, tag = "menu_requests", onClick = open(SubScreen.REQUESTS_HISTORY)))
        add(MenuGridAction(text("লেনদেন", "Ledger"), Icons.AutoMirrored.Filled.ReceiptLong, tag = "menu_ledger", onClick = open(SubScreen.LEDGER_HISTORY)))
        add(MenuGridAction(text("আমার বেট", "My bets"), Icons.Default.SportsSoccer, tag = "menu_my_bets", onClick = open(SubScreen.MY_BETS)))
        add(MenuGridAction(text("কার্ড", "Saved cards"), Icons.Default.CreditCard, tag = "menu_saved_cards", onClick = open(SubScreen.SAVED_CARDS)))
        add(MenuGridAction(text("নিরাপত্তা", "Security"), Icons.Default.Security, tag = "menu_security", onClick = open(SubScreen.SECURITY_CENTER)))
    }

    /**
     * A swipe or an outside tap reports through the same onDismiss as the close button. The drag
     * handle slot draws the shared bar from MenuSheetParts.
     */
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = WinBateModalBackground,
        dragHandle = { DrawPart(MenuSheetParts.dragHandle) },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp).testTag("menu_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text("মেনু", "Menu"), color = WinBateText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { DrawPart(MenuSheetParts.closeIcon) }
            }
            Spacer(Modifier.height(8.dp))
            // Splits the actions into rows of four: 14 tiles make rows of 4, 4, 4 and 2, and 12
            // tiles make three full rows.
            actions.chunked(4).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { action -> MenuTile(action, Modifier.weight(1f)) }
                    // Fills a short last row with weighted spacers so its tiles keep a quarter of
                    // the width. A row of 2 gets 2 spacers rather than stretching each tile to
                    // half the row.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun MenuTile(action: MenuGridAction, modifier: Modifier) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners. The test tag covers the whole tile.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(WinBateSurfaceElevated)
            .clickable(onClick = action.onClick)
            .padding(vertical = 12.dp, horizontal = 4.dp)
            .testTag(action.tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null badge text leaves the badge slot empty, so only actions with a positive count
        // show a badge.
        BadgedBox(badge = { action.badgeText?.let { Badge(containerColor = WinBateRoseCancel) { Text(it) } } }) {
            // The icon has no content description; the label text below is what names the tile.
            Icon(action.icon, contentDescription = null, tint = WinBatePrimary)
        }
        Spacer(Modifier.height(6.dp))
        Text(action.label, color = WinBateText, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 2)
    }
}
