/*
 * Two composables for the rewards missions flow. MissionClaimSuccessDialog shows the result of one
 * claim in a modal card that fades and springs into view. It replays that entrance whenever the
 * popup state carries a new id, and it routes every way of closing back to the caller's onDismiss.
 * StandaloneProfileMissionsSection collects the view model's target flows and loads targets once
 * the user is logged in. It also runs a once-per-second countdown that reloads targets when it
 * runs out, and passes lists, flags and callbacks to MissionsHub3SectionCard.
 */
package com.example.ui.screens.rewards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.MissionTargetItem
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.MissionClaimPopupState
import com.example.util.RewardsTargetsParser
import kotlinx.coroutines.delay

/**
 * Renders a claim result as a dialog. The close icon, the bottom button, a back press and a tap
 * outside all call onDismiss and nothing else, so the dialog stays up until the caller stops
 * composing it.
 */
@Composable
fun MissionClaimSuccessDialog(
    state: MissionClaimPopupState,
    onDismiss: () -> Unit,
) {
    // Both animatables are keyed on state.id. A claim with a new id gets fresh values starting at
    // 0.84 scale and 0 alpha, so the entrance replays. Recomposition with the same id keeps the
    // finished values.
    val scale = remember(state.id) { Animatable(0.84f) }
    val alpha = remember(state.id) { Animatable(0f) }
    // The fade and the spring run in separate effects because animateTo suspends until it
    // finishes. With one coroutine, the fade would complete before the scale even started.
    LaunchedEffect(state.id) { alpha.animateTo(1f) }
    LaunchedEffect(state.id) {
        // A damping ratio of 0.5 is below 1, so the spring overshoots past full size before it
        // settles at 1.
        scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
    }

    // With the platform default width turned off, the card's own width modifiers decide its size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        val shape = RoundedCornerShape(22.dp)
        // The modifier order sets the size. For example, on a 360dp screen, fillMaxWidth minus
        // 24dp on each side leaves 312dp, and on a wide screen widthIn caps the card at 380dp.
        // Scale and alpha come before clip, background and border, so the whole card, border
        // included, animates together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .widthIn(max = 380.dp)
                .scale(scale.value)
                .alpha(alpha.value)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF131D35),
                            Color(0xFF0A1020),
                            Color(0xFF070B14),
                        ),
                    ),
                )
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            Color(0x99FBBF24),
                            Color(0x33F59E0B),
                            Color(0x1AFFFFFF),
                        ),
                    ),
                    shape,
                )
                .testTag("mission_claim_success_popup"),
        ) {
            // A 2dp strip across the top edge. It sits inside the clipped card, so it follows the
            // rounded corners, and its gradient is transparent at both ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                RewardsThemeTokens.GoldPrimary,
                                Color(0xFFFFF3C4),
                                RewardsThemeTokens.AmberStart,
                                Color.Transparent,
                            ),
                        ),
                    ),
            )

            // This button is anchored to the top-end corner of the card Box, with a 40dp touch
            // area around an 18dp glyph.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(40.dp)
                    .testTag("claim_popup_close_icon"),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                    tint = RewardsThemeTokens.TextSlate300,
                    modifier = Modifier.size(18.dp),
                )
            }

            // The main content is centred horizontally and stacked from the top. The padding keeps
            // it clear of the card's rounded edges.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Children of this 78dp Box draw in order: a soft halo, then a 56dp disc holding
                // the gift icon, then a small check badge on top.
                Box(
                    modifier = Modifier.size(78.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(78.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(
                                        Color(0x55FBBF24),
                                        Color(0x1AF59E0B),
                                        Color.Transparent,
                                    ),
                                ),
                            ),
                    )
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(Color(0xFFF59E0B), Color(0xFFFBBF24)),
                                ),
                            )
                            .border(2.dp, Color(0xFFFFFBEB), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CardGiftcard,
                            contentDescription = "Reward claimed",
                            modifier = Modifier.size(28.dp),
                            tint = Color(0xFF070B14),
                        )
                    }
                    // The negative offset pulls the badge up and left from the bottom-end corner,
                    // so it overlaps the disc's rim. The 22dp size minus 2dp of padding on each
                    // side leaves exactly 18dp for the icon.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset((-6).dp, (-6).dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF070B14))
                            .padding(2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // No content description is set because the check only decorates the gift
                        // icon, which already carries one.
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = RewardsThemeTokens.EmeraldAccent,
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // This pill has no width modifier, so it wraps its single text label.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.14f))
                        .border(1.dp, RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.45f), CircleShape)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "✓ ওয়ালেটে যুক্ত হয়েছে",
                        color = RewardsThemeTokens.EmeraldAccent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(10.dp))

                Text(
                    text = "অভিনন্দন! পুরস্কার সংগৃহীত \uD83C\uDF89",
                    color = RewardsThemeTokens.TextWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(4.dp))

                // The mission title is capped at two lines and ellipsized, so a long title cannot
                // push the amount box down.
                Text(
                    text = state.missionTitle,
                    color = RewardsThemeTokens.TextSlate300,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(14.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0x1AF59E0B))
                        .border(
                            1.dp,
                            Color(0x4DFBBF24),
                            RoundedCornerShape(14.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Only a positive rewardAmount shows the formatted amount line. Zero or a
                        // negative amount falls through to the fixed text instead. For example,
                        // rewardAmount 0 shows the fixed text and never calls formatBdtAmount.
                        Text(
                            text = if (state.rewardAmount > 0) {
                                "+৳${RewardsTargetsParser.formatBdtAmount(state.rewardAmount)} BDT"
                            } else {
                                "বোনাস সংগ্রহ সম্পন্ন"
                            },
                            color = RewardsThemeTokens.GoldPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                        )
                        // When newBalance is null, both the balance line and its spacer are
                        // omitted, and the box shrinks to the single amount line.
                        if (state.newBalance != null) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "নতুন ব্যালেন্স: ৳${
                                    RewardsTargetsParser.formatBdtAmount(state.newBalance)
                                } BDT",
                                color = RewardsThemeTokens.TextSlate300,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }

                // isNullOrBlank skips null, empty and whitespace-only messages, so "   " adds
                // neither the spacer nor the text.
                if (!state.message.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = state.message,
                        color = RewardsThemeTokens.TextSlate400,
                        fontSize = 11.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // clickable comes before padding, so the 12dp vertical padding is part of the
                // tappable area. heightIn keeps the button at least 48dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(RewardsThemeTokens.AmberStart, RewardsThemeTokens.GoldPrimary),
                            ),
                        )
                        .clickable { onDismiss() }
                        .padding(vertical = 12.dp)
                        .testTag("claim_popup_dismiss_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "দারুণ! চালিয়ে যান",
                        color = RewardsThemeTokens.BackgroundDark,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
    }
}

/**
 * প্লেয়ার প্রোফাইল স্ক্রিনেই মিশন তালিকা রেন্ডার করে।
 */
@Composable
fun StandaloneProfileMissionsSection(
    viewModel: MainViewModel,
    onOpenFullRewardsHub: () -> Unit,
    onNavigateToDeposit: () -> Unit,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collected flow triggers recomposition of this section when it emits. The ticking effect
    // below reads isLoggedIn and quickFilter through these delegates, so it always sees their
    // current values.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val playerTargets by viewModel.playerTargets.collectAsState()
    val isLoading by viewModel.isPlayerTargetsLoading.collectAsState()
    val error by viewModel.playerTargetsError.collectAsState()
    val claimingTargetId by viewModel.claimingTargetId.collectAsState()
    val quickFilter by viewModel.targetsQuickFilter.collectAsState()

    // The selected tab lives only in this composition, starts at RUNNING and resets if the section
    // leaves composition.
    var selectedTab by remember { mutableStateOf(MissionsHubTab.RUNNING) }

    // This effect runs on the first composition and on every login change, but does nothing after
    // logout. The load is silent only when targets are already loaded. A first load with null
    // targets passes false, while a re-login over cached data passes true.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            viewModel.loadPlayerTargets(quickFilter, silent = playerTargets != null)
        }
    }

    val fetchedAt = playerTargets?.fetchedAtMillis
    val backendCountdown = playerTargets?.dailyTargets?.countdownSeconds
    // Each new fetch time or backend countdown rebuilds the counter. A positive backend value is
    // used as it stands. Null, 0 or a negative value falls back to secondsUntilDhakaMidnight.
    val remainingSeconds = remember(fetchedAt, backendCountdown) {
        mutableLongStateOf(
            backendCountdown?.takeIf { it > 0 } ?: RewardsTargetsParser.secondsUntilDhakaMidnight(),
        )
    }
    // Sharing keys with the counter means a new fetch cancels this loop and starts a fresh one.
    // The first delay lets the starting value show for a full second before the first decrement.
    LaunchedEffect(fetchedAt, backendCountdown) {
        delay(1000L)
        while (true) {
            // Values above 1 count down by one. At 1 or below, the counter resets to the time
            // until midnight instead of reaching 0. For example, 3, 2, 1 then resets, and a
            // logged-in user also gets a silent reload.
            if (remainingSeconds.longValue > 1) remainingSeconds.longValue -= 1
            else {
                remainingSeconds.longValue = RewardsTargetsParser.secondsUntilDhakaMidnight()
                // If the silent reload produces a new fetchedAtMillis, the counter and this loop
                // restart from the fresh backend countdown.
                if (isLoggedIn) viewModel.loadPlayerTargets(quickFilter, silent = true)
            }
            delay(1000L)
        }
    }

    // orEmpty turns a missing targets object or missing lists into empty lists, so the card always
    // receives non-null lists.
    val running = playerTargets?.dailyTargets?.running.orEmpty()
    val upcoming = playerTargets?.dailyTargets?.upcoming.orEmpty()
    val claimed = playerTargets?.dailyTargets?.claimed.orEmpty()
    // The quick filter applies only to the claimed list. The filtered result is cached until the
    // claimed list or the filter changes, and running and upcoming pass through unfiltered.
    val filteredClaimed = remember(claimed, quickFilter) {
        RewardsTargetsParser.filterClaimedItems(claimed, quickFilter)
    }
    // The full-screen loader shows only while nothing has loaded yet. Later reloads keep the
    // current lists on screen and report progress only through the view model's flags.
    val showFullScreenLoader = isLoading && playerTargets == null
    val onSelectTab: (MissionsHubTab) -> Unit = { t ->
        viewModel.triggerLightHaptic()
        selectedTab = t
    }
    val onFilterChange: (String) -> Unit = { viewModel.setTargetsQuickFilter(it) }
    // A blank targetType is sent as "MISSION". For example, an item with targetType "" is claimed
    // as "MISSION".
    val onClaim: (MissionTargetItem) -> Unit = { item ->
        viewModel.claimMissionTarget(item.id, item.targetType.ifBlank { "MISSION" })
    }
    // A manual refresh is never silent, unlike the login reload over cached data and the timer
    // reload.
    val onRefresh: () -> Unit = { viewModel.loadPlayerTargets(quickFilter, silent = false) }

    // remainingSeconds is read here as longValue, so each tick recomposes this section and passes
    // the new count to the card.
    MissionsHub3SectionCard(
        isLoggedIn = isLoggedIn,
        selectedTab = selectedTab,
        countdownSeconds = remainingSeconds.longValue,
        runningMissions = running,
        upcomingMissions = upcoming,
        claimedMissions = filteredClaimed,
        quickFilter = quickFilter,
        isInitialLoading = showFullScreenLoader,
        errorMessage = error,
        claimingTargetId = claimingTargetId,
        onSelectTab = onSelectTab,
        onSelectQuickFilter = onFilterChange,
        onClaimMission = onClaim,
        onGoDeposit = onNavigateToDeposit,
        onNavigateToLogin = onNavigateToLogin,
        onRetry = onRefresh,
        onOpenFullHub = onOpenFullRewardsHub,
        modifier = modifier.testTag("profile_separate_missions_section"),
    )
}
