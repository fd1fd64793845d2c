/*
 * The top header over the tabs: the brand, then for a player the balance (hide, refresh) and
 * Deposit, for a guest Login and Register. The refresh icon turns once per tap.
 */
package com.example.ui.screens.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import kotlinx.coroutines.launch

/** The shell's top bar; the three callbacks open the login, register and deposit screens. */
@Composable
fun WinBateTopHeader(
    viewModel: MainViewModel,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onDeposit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All four flows are collected only while the lifecycle is at least started, so login, wallet,
    // mask and language changes all recompose the header.
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val wallet by viewModel.wallet.collectAsStateWithLifecycle()
    val hideBalance by viewModel.hideBalance.collectAsStateWithLifecycle()
    val lang by viewModel.language.collectAsStateWithLifecycle()
    // As on the Home screen, any code starting with "bn", in any case, selects the Bengali button
    // labels.
    val isBn = lang.lowercase().startsWith("bn")
    // The rotation angle survives recomposition and is shared by the refresh icon and animateSpin.
    // The coroutine scope is tied to this header, so a running spin is cancelled if the header
    // leaves the composition.
    val spin = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    Row(
        modifier = modifier.fillMaxWidth().background(WinBateBackground).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("WinBate", color = WinBatePrimary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.weight(1f))
        // A player sees the balance pill and Deposit. A guest sees Login and Register in the same
        // spot.
        if (isLoggedIn) {
            Row(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(WinBateSurfaceElevated).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With the balance hidden, a fixed six-bullet mask shows. Otherwise the wallet's
                // cash balance appears in its currency; with no wallet yet, it shows 0.0 in "BDT".
                Text(
                    text = if (hideBalance) "••••••" else FormatUtils.formatMoney(wallet?.cashBalance ?: 0.0, wallet?.currency ?: "BDT", lang),
                    color = WinBateText,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("header_balance"),
                )
                // The toggle goes through the ViewModel. Its hideBalance flow then drives both the
                // balance text above and this icon.
                IconButton(onClick = viewModel::toggleHideBalance, modifier = Modifier.size(34.dp).testTag("header_hide_balance")) {
                    Icon(
                        if (hideBalance) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (hideBalance) "Show balance" else "Hide balance",
                        tint = WinBateTextMuted,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // The refresh is requested first, and the spin runs in its own coroutine, so the
                // icon turns for 700 ms whatever the request does. A tap in mid-spin restarts the
                // turn from 0, because a new call on the Animatable cancels the one still running.
                IconButton(
                    onClick = {
                        viewModel.refreshBalance()
                        scope.launch { animateSpin(spin) }
                    },
                    modifier = Modifier.size(34.dp).testTag("header_refresh_balance"),
                ) {
                    // spin.value is read inside the layer block, so the turning icon redraws each
                    // frame without recomposing the row.
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Refresh balance",
                        tint = WinBatePrimary,
                        modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = spin.value },
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Deposit only hands control to onDeposit; the header itself keeps no state for it.
            Button(
                onClick = onDeposit,
                colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary, contentColor = WinBatePrimaryText),
                modifier = Modifier.testTag("header_deposit"),
            ) { Text(if (isBn) "ডিপোজিট" else "Deposit", fontWeight = FontWeight.Bold) }
        } else {
            // A guest gets an outlined Login and a filled Register. Each button just calls its
            // callback.
            OutlinedButton(onClick = onLogin, modifier = Modifier.testTag("header_login")) {
                Text(if (isBn) "লগইন" else "Login", color = WinBateText)
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = onRegister,
                colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary, contentColor = WinBatePrimaryText),
                modifier = Modifier.testTag("header_register"),
            ) { Text(if (isBn) "রেজিস্টার" else "Register", fontWeight = FontWeight.Bold) }
        }
    }
}

/*
 * Suspends while spinning a caller-owned animatable from 0 to 360 over 700 ms.
 */
private suspend fun animateSpin(spin: Animatable<Float, AnimationVector1D>) {
    // Reset first, or later calls would start at 360 and never move.
    spin.snapTo(0f)
    // The turn ends at 360 degrees, which looks the same as 0, so the icon comes to rest upright.
    // The easing starts fast and slows toward the end.
    spin.animateTo(360f, animationSpec = tween(700, easing = FastOutSlowInEasing))
}
