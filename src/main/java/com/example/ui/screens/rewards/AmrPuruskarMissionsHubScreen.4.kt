/*
 * Renders pieces of the rewards area and formats timestamps for it. The sheet body passes
 * mission-hub state into the three-section card and sends its tab, filter, claim and reload events
 * either to the view model or to the caller's state holder. The shortcut dialog uses one
 * ShortcutModule value to choose its title, description, icon, button action, button colour and
 * button label. The claim popup shows a success or failure result. None of these dialogs closes
 * itself: each one calls its dismiss callback, and the caller decides whether it stays on screen.
 */
package com.example.ui.screens.rewards

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.MissionTargetItem
import com.example.ui.viewmodel.MainViewModel

// ─────────────────────────────────────────────────────────────────────────────
// 8. MISSIONS SHEET CONTENT (3 SECTIONS)
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun ColumnScope.MissionsHubSheetContent(
    viewModel: MainViewModel,
    selectedTabState: MutableState<MissionsHubTab>,
    isLoggedIn: Boolean,
    isLoading: Boolean,
    errorMessage: String,
    quickFilter: String,
    claimingTargetId: String,
    remainingSeconds: Long,
    runningMissions: List<MissionTargetItem>,
    upcomingMissions: List<MissionTargetItem>,
    filteredClaimedMissions: List<MissionTargetItem>,
    targetsData: PlayerTargetsData?,
    onNavigateToDeposit: () -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // navigationBarsPadding comes before the 16/10 dp padding, so the card clears the system
    // navigation bar and the fixed padding is added inside that inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The spinner flag is true only while a load runs and no PlayerTargetsData is held yet, so
        // a reload over existing data keeps the lists visible instead of blanking them. A tab
        // click gives haptic feedback and then writes straight into the caller-owned
        // selectedTabState, and reading its value here recomposes the card when it changes. Reload
        // sends the quickFilter value captured in this composition to loadPlayerTargets, not a
        // fresh read from the view model.
        MissionsHub3SectionCard(
            isLoggedIn = isLoggedIn,
            selectedTab = selectedTabState.value,
            remainingSeconds = remainingSeconds,
            runningMissions = runningMissions,
            upcomingMissions = upcomingMissions,
            filteredClaimedMissions = filteredClaimedMissions,
            quickFilter = quickFilter,
            isLoading = isLoading && targetsData == null,
            errorMessage = errorMessage,
            claimingTargetId = claimingTargetId,
            onTabSelected = { tab ->
                viewModel.triggerLightHaptic()
                selectedTabState.value = tab
            },
            onQuickFilterChanged = { filterKey ->
                viewModel.setTargetsQuickFilter(filterKey)
            },
            onClaimMission = { mission ->
                // A blank target type is claimed as a plain mission
                viewModel.claimMissionTarget(
                    mission.id,
                    if (mission.targetType.isBlank()) "MISSION" else mission.targetType
                )
            },
            onNavigateToDeposit = onNavigateToDeposit,
            onNavigateToLogin = onNavigateToLogin,
            onReload = {
                viewModel.loadPlayerTargets(quickFilter, false)
            }
        )
    }
}

// Active Shortcut Sheet Renderer
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RenderActiveShortcutSheet(
    module: ShortcutModule,
    onDismissRequest: () -> Unit,
    onNavigateAnnouncements: () -> Unit,
    onNavigateBonusHistoryScreen: () -> Unit,
    onNavigateToDeposit: () -> Unit,
    onOpenOfferDrawer: () -> Unit,
    onClaimRecommendationBonus: (String) -> Unit,
    failureMessage: String,
    context: android.content.Context,
    finalReferralLink: String,
    referralDisplayCode: String,
    dashboardState: DashboardState,
    onClaimDailyWelcomeBonusConfirmed: (Double) -> Unit,
    isClaimingDailyBonus: Boolean
) {
    // This when is an expression with no else branch, so every ShortcutModule entry needs its own
    // title here.
    val sheetTitle = when (module) {
        ShortcutModule.AMR_PURUSKAR_BONUS -> "Placement & Losing Bonus"
        ShortcutModule.AVAILABLE_BONUSES -> "Recommendation Bonuses"
        ShortcutModule.DAILY_BONUS -> "Daily Welcome Bonus"
        ShortcutModule.REFERAL_JAWAB -> "Join Telegram Channel"
        ShortcutModule.REFERAL_TARGET -> "Referral History"
        ShortcutModule.TARGET_REPORT -> "Account Activity"
        ShortcutModule.PROMO_POPUP -> "Weekly Losing Bonus"
        ShortcutModule.BONUS_REPORT -> "Daily Deposit Bonus"
        ShortcutModule.MESSAGE -> "Alerts & Messages"
        ShortcutModule.OFFERS -> "Promo Offers"
        ShortcutModule.PROMO_CODE -> "Redeem Promo Code"
        ShortcutModule.REFERAL_LINK -> "Referral & Earnings"
    }

    // BasicAlertDialog handles only dismissal: a back press or an outside tap calls
    // onDismissRequest. The Surface inside draws the visible card.
    BasicAlertDialog(onDismissRequest = onDismissRequest) {
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            color = RoyalPanelBlue.copy(alpha = 0.96f),
            border = androidx.compose.foundation.BorderStroke(1.dp, RoyalEmeraldGreen.copy(alpha = 0.3f))
        ) {
            // widthIn caps the card at 340 dp on wide screens, and spacedBy puts a 14 dp gap
            // between the icon, title, description, status box and buttons.
            Column(
                modifier = Modifier.padding(20.dp).widthIn(max = 340.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier.size(48.dp).clip(androidx.compose.foundation.shape.CircleShape).background(RoyalEmeraldGreen.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    // ShortcutIconMapper picks the icon from the same module. The content
                    // description is null because the title text below already names the dialog.
                    Icon(ShortcutIconMapper.getIconByModule(module), null, tint = RoyalEmeraldGreen, modifier = Modifier.size(24.dp))
                }
                
                Text(sheetTitle, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = HighContrastWhite)
                
                // Each module has its own fixed description. The text is centred under the title
                // and does not depend on account data.
                val descriptionText = when (module) {
                    ShortcutModule.MESSAGE -> "You have unread administrative announcements."
                    ShortcutModule.OFFERS -> "Claim exclusive loyalty bonuses and active account offers."
                    ShortcutModule.PROMO_POPUP -> "Win rewards and redeem active secure offers."
                    ShortcutModule.PROMO_CODE -> "Redeem verified secure rewards & offer codes for instant credit."
                    ShortcutModule.BONUS_REPORT -> "View your daily deposit bonus status, progress and accumulated balances."
                    ShortcutModule.AMR_PURUSKAR_BONUS -> "Receive automated daily bonus payout with up to 2% of your net losses. Logic resets from Saturday to Friday."
                    ShortcutModule.TARGET_REPORT -> "Track deposit, withdraw and failed requests directly."
                    ShortcutModule.REFERAL_LINK -> "Share your unique referral code and earn guaranteed payouts."
                    ShortcutModule.REFERAL_TARGET -> "Search country-specific referral mission and incentive details."
                    ShortcutModule.REFERAL_JAWAB -> "Consult official support archives on the Enterprise Telegram Channel."
                    ShortcutModule.AVAILABLE_BONUSES -> "Claim guaranteed payouts up to ৳5,000 per account for valid recommendations."
                    ShortcutModule.DAILY_BONUS -> "Claim guaranteed daily bonuses up to ৳600 per account."
                }
                Text(descriptionText, fontSize = 12.sp, color = SoftSilverWhite, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                
                // failureMessage carries both outcomes. Text that starts with the check mark is
                // drawn green, any other non-empty text is drawn red, and an empty string hides
                // the box. For example, "✓ Claimed" shows green and "Request failed" shows red.
                if (failureMessage.isNotEmpty()) {
                    val isSuccess = failureMessage.startsWith("✓")
                    Box(modifier = Modifier.fillMaxWidth().border(1.dp, if (isSuccess) RoyalEmeraldGreen.copy(alpha = 0.2f) else RoyalNeonRed.copy(alpha = 0.2f), RoundedCornerShape(8.dp)).background(if (isSuccess) RoyalEmeraldGreen.copy(alpha = 0.05f) else RoyalNeonRed.copy(alpha = 0.05f)).padding(8.dp), contentAlignment = Alignment.Center) {
                        Text(text = failureMessage, fontSize = 10.sp, color = if (isSuccess) RoyalEmeraldGreen else RoyalNeonRed, fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
                
                // Both buttons use weight(1f), so they split the row evenly whatever their label
                // lengths.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)) {
                    androidx.compose.material3.OutlinedButton(
                        onClick = onDismissRequest,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, SoftSilverWhite.copy(alpha = 0.2f)),
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = SoftSilverWhite)
                    ) {
                        Text("Close", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    
                    // The primary action depends on the module. Some branches call the caller's
                    // navigation or claim callbacks, some only dismiss, and two start activities
                    // directly through the given context.
                    androidx.compose.material3.Button(
                        onClick = {
                            when (module) {
                                ShortcutModule.MESSAGE -> onNavigateAnnouncements()
                                ShortcutModule.OFFERS -> onOpenOfferDrawer()
                                ShortcutModule.BONUS_REPORT -> onNavigateBonusHistoryScreen()
                                ShortcutModule.PROMO_POPUP -> onNavigateBonusHistoryScreen()
                                ShortcutModule.DAILY_BONUS -> {
                                    // The balance is dailyBonusBas when it is non-null and
                                    // promoBas otherwise. A claim goes out only above 0.01, so 0
                                    // or 0.005 just closes the dialog, while 25.0 calls the
                                    // confirmed callback with 10.0.
                                    val dailyBas = dashboardState.bonusBas.dailyBonusBas ?: dashboardState.bonusBas.promoBas
                                    if (dailyBas > 0.01) {
                                        onClaimDailyWelcomeBonusConfirmed(10.0)
                                    } else {
                                        onDismissRequest()
                                    }
                                }
                                ShortcutModule.REFERAL_LINK -> {
                                    // The send intent is wrapped in a chooser, so the user picks
                                    // the sharing app each time. The plain text joins the display
                                    // code and the final referral link with blank lines.
                                    context.startActivity(android.content.Intent.createChooser(android.content.Intent().apply {
                                        action = android.content.Intent.ACTION_SEND
                                        putExtra(android.content.Intent.EXTRA_TEXT, "Share this with your friends to earn guaranteed payouts!\n\nUnique Code: $referralDisplayCode\n\n$finalReferralLink")
                                        type = "text/plain"
                                    }, "Share Referral"))
                                }
                                ShortcutModule.TARGET_REPORT -> onNavigateToDeposit()
                                ShortcutModule.REFERAL_TARGET -> onDismissRequest()
                                ShortcutModule.REFERAL_JAWAB -> {
                                    // ACTION_VIEW opens the channel address in whatever app
                                    // handles it, and the dialog is then dismissed so it is gone
                                    // when the user returns.
                                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel")))
                                    onDismissRequest()
                                }
                                ShortcutModule.PROMO_CODE -> onDismissRequest()
                                ShortcutModule.AMR_PURUSKAR_BONUS -> onDismissRequest()
                                // This branch passes a fixed bonus key and does not dismiss the
                                // dialog itself. A result the caller writes into failureMessage
                                // can therefore appear in this same dialog while it stays open.
                                ShortcutModule.AVAILABLE_BONUSES -> onClaimRecommendationBonus("RECOMMENDATION_BONUS")
                            }
                        },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = if (module == ShortcutModule.AVAILABLE_BONUSES) RoyalEmeraldGreen else when (module) {
                                // Only AVAILABLE_BONUSES gets dark DeepSpaceNavy text on a green
                                // button. Every module that reaches this when keeps white text,
                                // whatever container colour it picks.
                                ShortcutModule.REFERAL_JAWAB -> RoyalEmeraldGreen
                                ShortcutModule.REFERAL_LINK -> RoyalBlue
                                ShortcutModule.OFFERS -> RoyalBlue
                                ShortcutModule.PROMO_CODE -> RoyalBlue
                                ShortcutModule.MESSAGE -> RoyalBlue
                                ShortcutModule.TARGET_REPORT -> RoyalBlue
                                ShortcutModule.REFERAL_TARGET -> RoyalBlue
                                ShortcutModule.BONUS_REPORT -> RoyalBlue
                                ShortcutModule.PROMO_POPUP -> Color(0xFFF59E0B) // Amber
                                ShortcutModule.DAILY_BONUS -> RoyalBlue
                                ShortcutModule.AMR_PURUSKAR_BONUS -> RoyalEmeraldGreen
                            },
                            contentColor = if (module == ShortcutModule.AVAILABLE_BONUSES) DeepSpaceNavy else HighContrastWhite
                        )
                    ) {
                        // The label comes from the module. For REFERAL_TARGET the primary button
                        // also reads "Close" and just dismisses, the same as the left button.
                        val locatorText = when (module) {
                            ShortcutModule.MESSAGE -> "View Messages"
                            ShortcutModule.OFFERS -> "View Offers"
                            ShortcutModule.PROMO_CODE -> "Redeem Code"
                            ShortcutModule.BONUS_REPORT -> "View Details"
                            ShortcutModule.PROMO_POPUP -> "View Details"
                            ShortcutModule.DAILY_BONUS -> "Claim Bonus"
                            ShortcutModule.REFERAL_LINK -> "Share Now"
                            ShortcutModule.TARGET_REPORT -> "View Target"
                            ShortcutModule.REFERAL_TARGET -> "Close"
                            ShortcutModule.REFERAL_JAWAB -> "Visit Channel"
                            ShortcutModule.AMR_PURUSKAR_BONUS -> "View Mission"
                            ShortcutModule.AVAILABLE_BONUSES -> "Claim Now"
                        }
                        Text(locatorText, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

// Universal Claim Popup Card
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RenderClaimPopup(
    data: ClaimPopupState,
    onDismiss: () -> Unit
) {
    // Every colour, the icon, the title and the main button text switch on data.success. A back
    // press, an outside tap and both buttons all end in onDismiss, so clearing the popup state is
    // the caller's job.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        androidx.compose.material3.Surface(
            shape = RoundedCornerShape(24.dp),
            color = RoyalPanelBlue,
            border = androidx.compose.foundation.BorderStroke(1.dp, if (data.success) RoyalEmeraldGreen.copy(alpha = 0.3f) else RoyalNeonRed.copy(alpha = 0.3f))
        ) {
            Column(
                modifier = Modifier.padding(20.dp).widthIn(max = 340.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(if (data.success) RoyalEmeraldGreen.copy(alpha = 0.12f) else RoyalNeonRed.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (data.success) Icons.Default.CheckCircle else Icons.Default.Warning,
                        contentDescription = null,
                        tint = if (data.success) RoyalEmeraldGreen else RoyalNeonRed,
                        modifier = Modifier.size(28.dp)
                    )
                }

                Text(
                    text = if (data.success) "Mission Success!" else "Mission Failed",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = HighContrastWhite
                )

                Text(
                    text = data.message,
                    fontSize = 12.sp,
                    color = if (data.success) SoftSilverWhite else RoyalNeonRed,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )

                // The points banner needs both a success and wonPoints above zero. The value is
                // cut by toInt, so 12.9 shows as "+12 Points Won!" and 0.4 would show "+0".
                if (data.success && data.wonPoints > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(RoyalEmeraldGreen.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "+${data.wonPoints.toInt()} Points Won!",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = RoyalEmeraldGreen,
                            letterSpacing = 0.5.sp
                        )
                    }
                }

                // The main action is a clickable Box, not a Button. On failure its background
                // matches the card's RoyalPanelBlue, so only its label sets it apart.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (data.success) RoyalEmeraldGreen else RoyalPanelBlue)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (data.success) "Great!" else "Close",
                        color = if (data.success) DeepSpaceNavy else HighContrastWhite,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }

                if (!data.success) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, RoyalEmeraldGreen.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                            .background(RoyalEmeraldGreen.copy(alpha = 0.05f))
                            .clickable { onDismiss() }, // Just close popup
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Try Again", color = RoyalEmeraldGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// HELPERS
// ─────────────────────────────────────────────────────────────────────────────
private fun formatDateTime(isoDate: String): String {
    // A blank input returns an empty string without trying to parse.
    if (isoDate.isBlank()) return ""
    // Any exception from parsing or formatting is caught, and the raw input is returned unchanged.
    // The caller always gets a displayable string.
    return try {
        // New formatters are built on each call, so no SimpleDateFormat instance is shared between
        // threads. The parse pattern has no zone field, so the time is read as a wall-clock value
        // in the device's default zone and never converted.
        val parseFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        val displayFormat = java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.getDefault())
        // substringBefore(".") drops fractional seconds and anything after them, so
        // "…T14:30:00.123Z" is parsed as "…T14:30:00". Without a dot the whole string is used, and
        // DateFormat.parse reads from the start and ignores trailing text such as a bare "Z". A
        // null result falls back to the raw input.
        val date = parseFormat.parse(isoDate.substringBefore(".")) ?: return isoDate
        // The output uses a two-digit day, the default locale's short month and a 12-hour clock
        // with a marker. For example, 14:30 appears as "02:30 PM" in an English locale.
        displayFormat.format(date)
    } catch (_: Exception) { isoDate }
}
