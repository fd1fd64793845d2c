/*
 * The account tab. A guest gets log in and register; a player gets the balance card (refresh and
 * hide), the member-centre rows that open the sub-screens, change password and log out. Both get
 * the missions card and the language.
 */
package com.example.ui.screens.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.screens.SubScreen
import com.example.ui.screens.rewards.StandaloneProfileMissionsSection
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import kotlinx.coroutines.launch

/** The account tab (MainTab.ACCOUNT); [onOpen] shows a sub-screen. */
@Composable
fun ProfileScreen(viewModel: MainViewModel, onOpen: (SubScreen) -> Unit, modifier: Modifier = Modifier) {
    // Each collectAsState call subscribes to a view-model flow, so a change in login state, user,
    // wallet, hide flag, language or unread count recomposes this screen with the new value.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val user by viewModel.user.collectAsState()
    val wallet by viewModel.wallet.collectAsState()
    val hideBalance by viewModel.hideBalance.collectAsState()
    val language by viewModel.language.collectAsState()
    val supportUnreadCount by viewModel.supportUnreadCount.collectAsState()
    // Only the prefix decides the language: "bn", "BN" or "bn-BD" all give true, while "en" or any
    // other code gives false and falls back to the English texts used throughout the screen.
    val isBn = language.lowercase().startsWith("bn")
    val scope = rememberCoroutineScope()
    // Kept as the MutableState holder rather than a delegated value, so the holder itself can be
    // handed to refreshBalanceWithToast from the launched coroutine; its value swaps the refresh
    // button for a spinner below.
    val isRefreshingBalance = remember { mutableStateOf(false) }
    // Delegated because only this composable reads and writes it: the change-password row sets it
    // to true and the dialog's onDismiss sets it back to false.
    var showChangePassword by remember { mutableStateOf(false) }

    // The whole tab scrolls as one column with 12dp between children. The guest or player block
    // comes first, then the missions card, the language row and, for players, the log-out button.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A guest sees only a prompt and the two buttons that open the login and registration
        // sub-screens through onOpen. The balance card and member-centre rows are composed only in
        // the else branch.
        if (!isLoggedIn) {
            Text(
                text = if (isBn) "আপনার অ্যাকাউন্ট দেখতে লগইন করুন" else "Log in to see your account",
                color = WinBateText,
                style = MaterialTheme.typography.titleMedium
            )
            WinBatePrimaryButton(text = if (isBn) "লগইন" else "Log In", onClick = { onOpen(SubScreen.LOGIN) })
            OutlinedButton(onClick = { onOpen(SubScreen.REGISTER) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (isBn) "রেজিস্টার" else "Register", color = WinBatePrimary)
            }
        } else {
            // The balance card: the player, the balance (or stars while hidden), hide and refresh.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(WinBateSurface).padding(16.dp)
            ) {
                // Prefers the username; when it is null the name is used, and when the user or
                // both fields are null the text is empty rather than "null".
                Text(user?.username ?: user?.name.orEmpty(), color = WinBateText, fontWeight = FontWeight.Bold)
                Text(if (isBn) "ব্যালেন্স" else "Balance", color = WinBateTextMuted, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While hidden, the text is a fixed taka sign with stars, whatever the
                    // currency. Otherwise a null wallet is shown as 0.0 in "BDT", formatted for
                    // the current language. The weight lets the amount take the width the icons
                    // leave.
                    Text(
                        text = if (hideBalance) "৳ ****" else FormatUtils.formatMoney(wallet?.cashBalance ?: 0.0, wallet?.currency ?: "BDT", language),
                        color = WinBatePrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The hide flag belongs to the view model, so the toggle only asks it to flip;
                    // the icon and the text follow once hideBalance emits the new value.
                    IconButton(onClick = { viewModel.toggleHideBalance() }) {
                        Icon(
                            if (hideBalance) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (hideBalance) "Show balance" else "Hide balance",
                            tint = WinBateTextMuted
                        )
                    }
                    // While a refresh is running the button is not composed at all, so a second
                    // refresh cannot be started until the flag is cleared.
                    if (isRefreshingBalance.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = WinBatePrimary, strokeWidth = 2.dp)
                    } else {
                        // The coroutine runs in the composition's scope, so it is cancelled if the
                        // tab leaves composition before the refresh finishes.
                        IconButton(onClick = { scope.launch { refreshBalanceWithToast(viewModel, isRefreshingBalance) } }) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh balance", tint = WinBateTextMuted)
                        }
                    }
                }
            }

            // Rebuilt on every recomposition so the titles follow the language, and the list order
            // is the display order. Every row except change password navigates through onOpen;
            // that row opens the dialog below instead. Live support gets a badge only when the
            // unread count is above zero.
            val items = listOf(
                MemberCenterItem(if (isBn) "ওয়ালেট" else "Wallet", Icons.Default.AccountBalanceWallet) { onOpen(SubScreen.WALLET) },
                MemberCenterItem(if (isBn) "ডিপোজিট" else "Deposit", Icons.Default.AddCard) { onOpen(SubScreen.FULL_DEPOSIT) },
                MemberCenterItem(if (isBn) "উত্তোলন" else "Withdraw", Icons.Default.Payments) { onOpen(SubScreen.FULL_WITHDRAW) },
                MemberCenterItem(if (isBn) "রিকোয়েস্ট ইতিহাস" else "Requests history", Icons.Default.History) { onOpen(SubScreen.REQUESTS_HISTORY) },
                MemberCenterItem(if (isBn) "লেনদেন ইতিহাস" else "Ledger history", Icons.AutoMirrored.Filled.ReceiptLong) { onOpen(SubScreen.LEDGER_HISTORY) },
                MemberCenterItem(if (isBn) "আমার বেট" else "My bets", Icons.Default.SportsSoccer) { onOpen(SubScreen.MY_BETS) },
                MemberCenterItem(if (isBn) "সেভ করা কার্ড" else "Saved cards", Icons.Default.CreditCard) { onOpen(SubScreen.SAVED_CARDS) },
                MemberCenterItem(if (isBn) "সিকিউরিটি সেন্টার" else "Security centre", Icons.Default.Security) { onOpen(SubScreen.SECURITY_CENTER) },
                MemberCenterItem(if (isBn) "পাসওয়ার্ড পরিবর্তন" else "Change password", Icons.Default.LockReset) { showChangePassword = true },
                MemberCenterItem(
                    if (isBn) "লাইভ সাপোর্ট" else "Live support",
                    Icons.Default.SupportAgent,
                    hasBadge = supportUnreadCount > 0,
                    badgeCount = supportUnreadCount
                ) { onOpen(SubScreen.LIVE_SUPPORT) },
                MemberCenterItem(if (isBn) "পুরস্কার ও মিশন" else "Rewards", Icons.Default.CardGiftcard) { onOpen(SubScreen.REWARDS_MISSIONS) },
            )
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(WinBateSurface)) {
                // clickable comes before padding in each row's modifier chain, so the whole padded
                // row responds to a tap, not just its content.
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = item.onClick).padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(item.icon, contentDescription = null, tint = WinBatePrimary)
                        Spacer(Modifier.width(12.dp))
                        Text(item.title, color = WinBateText, modifier = Modifier.weight(1f))
                        // A badge with a null badgeCount shows an empty text. For live support the
                        // count is passed, so 3 unread messages give a badge reading 3.
                        if (item.hasBadge) Badge { Text("${item.badgeCount ?: ""}") }
                    }
                }
            }
        }

        // Composed for guests and players alike. The three callbacks are positional and open, in
        // order, rewards and missions, the full deposit screen and the login screen.
        StandaloneProfileMissionsSection(viewModel, { onOpen(SubScreen.REWARDS_MISSIONS) }, { onOpen(SubScreen.FULL_DEPOSIT) }, { onOpen(SubScreen.LOGIN) })

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (isBn) "ভাষা" else "Language", color = WinBateTextMuted, modifier = Modifier.weight(1f))
            // Each chip sets a fixed code. Because selection is derived from isBn, any stored
            // language that does not start with "bn" shows English as selected.
            FilterChip(selected = isBn, onClick = { viewModel.setLanguage("bn") }, label = { Text("বাংলা") })
            FilterChip(selected = !isBn, onClick = { viewModel.setLanguage("en") }, label = { Text("English") })
        }

        // Shown only to a signed-in player. The screen switches to the guest branch only once
        // isLoggedIn emits false.
        if (isLoggedIn) {
            OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = WinBateDanger)
                Spacer(Modifier.width(8.dp))
                Text(if (isBn) "লগআউট" else "Log Out", color = WinBateDanger)
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Composed outside the column and only while the flag is true, so its remembered fields start
    // empty each time it opens; onDismiss clears the flag, which removes the dialog.
    if (showChangePassword) ChangePasswordDialog(viewModel, isBn, onDismiss = { showChangePassword = false })
}

/** The current and the new password, sent through submitChangePassword. */
@Composable
private fun ChangePasswordDialog(viewModel: MainViewModel, isBn: Boolean, onDismiss: () -> Unit) {
    // The four holders are passed as MutableState objects to submitChangePassword, so the launched
    // coroutine can write the error text and clear the submitting flag after this composable has
    // returned.
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Outside taps, back presses and Cancel are all ignored while a submission runs, so the dialog
    // cannot close mid-request. Change is enabled only when both fields hold non-blank text. On a
    // tap it sets the submitting flag and clears the error before launching, so the loading state
    // and the blocked dismissal are in place before submitChangePassword starts.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text(if (isBn) "পাসওয়ার্ড পরিবর্তন" else "Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editing either field clears the error, so a stale message does not stay under a
                // corrected input.
                WinBateTextField(
                    value = currentPassword.value,
                    onValueChange = { currentPassword.value = it; errorMessage.value = "" },
                    label = if (isBn) "বর্তমান পাসওয়ার্ড" else "Current password",
                    leadingIcon = Icons.Default.Lock,
                    isPassword = true,
                    testTag = "current_password_input"
                )
                // The error appears only under the new-password field; an empty error string is
                // mapped to null so that no error is shown.
                WinBateTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it; errorMessage.value = "" },
                    label = if (isBn) "নতুন পাসওয়ার্ড" else "New password",
                    leadingIcon = Icons.Default.LockReset,
                    isPassword = true,
                    errorMessage = errorMessage.value.ifEmpty { null },
                    testTag = "new_password_input"
                )
            }
        },
        confirmButton = {
            WinBatePrimaryButton(
                text = if (isBn) "পরিবর্তন করুন" else "Change",
                enabled = currentPassword.value.isNotBlank() && newPassword.value.isNotBlank(),
                isLoading = isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    errorMessage.value = ""
                    scope.launch { submitChangePassword(viewModel, onDismiss, currentPassword, newPassword, errorMessage, isSubmitting) }
                }
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting.value) { Text(if (isBn) "বাতিল" else "Cancel") }
        }
    )
}
