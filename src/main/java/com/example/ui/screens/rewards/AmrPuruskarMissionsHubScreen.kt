/*
 * Renders the rewards and missions hub. It shows a top bar with a back button and three
 * quick-filter pills, then a scrolling column with a lifetime-earnings card and a shortcut grid
 * showing the ready rewards, plus bottom sheets opened from that grid. All data comes from MainViewModel flows
 * collected as Compose state, and the screen only sends events back: load, filter change, claim
 * and popup dismissal. A one-second ticker counts down to the next Dhaka midnight; when it runs
 * out, it resets and silently reloads the targets. The open sheet is held locally in
 * activeShortcutSheet, while the claim-success popup is shown by the app shell from the view model.
 */
package com.example.ui.screens.rewards

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.RewardsReadyCounts
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.State
import androidx.compose.ui.platform.testTag
import com.example.data.model.Wallet
import com.example.util.RewardsTargetsParser
import androidx.compose.foundation.layout.height
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.example.data.model.MissionTargetItem
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.example.data.model.ClaimedMissionItem
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.WorkspacePremium
import com.example.data.model.PlayerTargetsData

/**
 * The opt-in covers the experimental Material 3 APIs used below. onNavigateToLogin defaults to a
 * no-op, so a caller without a login route can leave it out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AmrPuruskarMissionsHubScreen(
    viewModel: MainViewModel,
    onOpenReferral: () -> Unit,
    onNavigateToDeposit: () -> Unit,
    onNavigateToLogin: () -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // SubScreen.MISSIONS opens the hub with the missions sheet already up.
    initialSheet: ShortcutModule? = null
) {
    // Each collected flow recomposes the screen when it emits. targetsData is nullable, and the
    // fallbacks further down decide what to show while it is null.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val targetsData by viewModel.playerTargets.collectAsState()
    val isLoading by viewModel.isPlayerTargetsLoading.collectAsState()
    val errorMessage by viewModel.playerTargetsError.collectAsState()
    val claimingTargetId by viewModel.claimingTargetId.collectAsState()
    val quickFilter by viewModel.targetsQuickFilter.collectAsState()
    val user by viewModel.user.collectAsState()
    val wallet by viewModel.wallet.collectAsState()

    // Tab handed to the missions sheet. It starts at RUNNING and is remembered across
    // recompositions of this screen.
    val selectedTab = remember { mutableStateOf(MissionsHubTab.RUNNING) }
    // Null means no sheet is shown. A grid tap stores the module here, and the block after the
    // Scaffold picks which sheet to draw.
    val activeShortcutSheetState = remember { mutableStateOf(initialSheet) }
    var activeShortcutSheet by activeShortcutSheetState

    // Fetch targets on enter and whenever the login state changes
    LaunchedEffect(isLoggedIn) {
        // Runs on first composition and again whenever isLoggedIn changes, and fetches nothing
        // while logged out. silent is true whenever targets are already held, which pairs with
        // the spinner condition that shows only when loading with no data.
        if (isLoggedIn) viewModel.loadPlayerTargets(quickFilter, silent = targetsData != null)
    }

    // Live Dhaka midnight reset: tick at second precision, every 1000ms.
    // We key off the data fetch timestamp so this effect re-seeds whenever new data arrives.
    var remainingSeconds by remember(
        targetsData?.fetchedAtMillis,
        targetsData?.dailyTargets?.countdownSeconds
    ) {
        // Uses the server countdown only when it is positive; null or 0 falls back to seconds
        // computed locally until Dhaka midnight. Because this remember is keyed on fetch time and
        // countdown, a fetch that changes either value re-seeds the count instead of keeping the
        // old one.
        val initial = targetsData?.dailyTargets?.countdownSeconds?.takeIf { it > 0L }
            ?: com.example.util.RewardsTargetsParser.secondsUntilDhakaMidnight()
        mutableLongStateOf(initial)
    }

    // Uses the same keys as the remember above, so a key change cancels the old ticker and starts
    // a new one against the freshly seeded value. The loop ends only when this effect leaves
    // composition or its keys change.
    LaunchedEffect(
        targetsData?.fetchedAtMillis,
        targetsData?.dailyTargets?.countdownSeconds
    ) {
        while (true) {
            delay(1_000L)
            // Stops decrementing at 1 rather than 0. Starting from 3, the ticks give 2, then 1,
            // and the third tick resets instead of ever showing 0.
            if (remainingSeconds > 1L) {
                remainingSeconds -= 1L
            } else {
                // Reset to Dhaka 00:00 and trigger a refetch of the new day's targets
                remainingSeconds = com.example.util.RewardsTargetsParser.secondsUntilDhakaMidnight()
                // The reload is silent because data is already on screen. If it brings a new
                // fetchedAtMillis or countdown, this effect restarts and the count is re-seeded
                // from the new data.
                viewModel.loadPlayerTargets(quickFilter, silent = true)
            }
        }
    }

    // Disabled handler: hardware back is left to the default behaviour
    BackHandler(enabled = false) {
        onBack()
    }

    // Fallback chain is target data, then the user profile, then 1. With no targets loaded and a
    // user at level 4, this gives 4.
    val vipLevel = targetsData?.vipLevel ?: user?.vipLevel ?: 1
    val totalEarned = targetsData?.totalRewardsEarned ?: 0.0
    val readyCounts = targetsData?.ready ?: RewardsReadyCounts()
    val runningMissions = targetsData?.dailyTargets?.running ?: emptyList()
    val upcomingMissions = targetsData?.dailyTargets?.upcoming ?: emptyList()
    val rawClaimedMissions = targetsData?.dailyTargets?.claimed ?: emptyList()
    // Claimed items are filtered locally by the quick filter. remember keeps the result until the
    // raw list or the filter changes, so the per-second recompositions from the countdown don't
    // re-run the filter.
    val filteredClaimedMissions = remember(rawClaimedMissions, quickFilter) {
        com.example.util.RewardsTargetsParser.filterClaimedItems(rawClaimedMissions, quickFilter)
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            Surface(
                color = RewardsThemeTokens.BackgroundDark,
                contentColor = RewardsThemeTokens.TextWhite,
                shadowElevation = 8.dp
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Back, title, wallet balance and refresh.
                    AmrPuruskarMissionsHubTopBar(onBack, viewModel, rememberUpdatedState(quickFilter), rememberUpdatedState(wallet))

                    // Quick filter pills row
                    val filters = listOf(
                        "today" to "আজ",
                        "7d" to "সপ্তাহ",
                        "all" to "সমস্ত"
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each pill compares its key with the view model's current filter to
                        // choose its colours and font weight. weight(1f) gives the three pills
                        // equal widths. A tap only forwards the key, so the highlight moves once
                        // targetsQuickFilter emits the new value.
                        for ((key, label) in filters) {
                            val isSelected = quickFilter == key
                            val bg = if (isSelected) RewardsThemeTokens.LifetimeCardBorder else RewardsThemeTokens.CardBgDark.copy(alpha = 0.4f)
                            val tint = if (isSelected) RewardsThemeTokens.GoldPrimary else RewardsThemeTokens.TextSlate400
                            val borderColor = if (isSelected) RewardsThemeTokens.GoldPrimary else RewardsThemeTokens.CardBorderDefault

                            Surface(
                                color = bg,
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, borderColor),
                                modifier = Modifier.weight(1f).clickable { viewModel.setTargetsQuickFilter(key) },
                                contentColor = RewardsThemeTokens.TextWhite
                            ) {
                                Box(
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = label,
                                        fontSize = 12.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                                        color = tint
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = RewardsThemeTokens.BackgroundDark
    ) { paddingValues ->
        if (isLoading && targetsData == null) {
            // The full-screen spinner appears only while loading with nothing to show. During a
            // refresh with data already present, the list stays visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = RewardsThemeTokens.GoldPrimary)
            }
        } else {
            // Pull to refresh over the lifetime card and the shortcut grid; a grid tap only
            // records the module, and the sheet itself is drawn outside the Scaffold.
            MissionsHubContent(
                viewModel = viewModel,
                quickFilter = rememberUpdatedState(quickFilter),
                isLoading = rememberUpdatedState(isLoading),
                targetsData = rememberUpdatedState(targetsData),
                vipLevel = vipLevel,
                totalEarned = totalEarned,
                readyCounts = readyCounts,
                onOpenReferral = onOpenReferral,
                activeShortcutSheet = activeShortcutSheetState,
                innerPadding = paddingValues
            )
        }
    }

    // Drawn after the Scaffold so the sheet overlays the whole screen. Both branches clear
    // activeShortcutSheet on dismissal, which removes the sheet on the next recomposition.
    if (activeShortcutSheet != null) {
        // A delegated var cannot be smart-cast, so the null check above is restated with !!. Both
        // reads happen in the same composition pass.
        val module = activeShortcutSheet!!
        // MISSIONS gets the mission lists, the countdown and the loading, error and login state
        // inside a ModalBottomSheet built here. Every other module goes to
        // RewardModuleDetailSheet, which receives its own dismiss callback.
        if (module == ShortcutModule.MISSIONS) {
            // The running missions on screen count as seen for the new-mission popups.
            LaunchedEffect(Unit) { viewModel.markMissionsSeen() }
            ModalBottomSheet(
                onDismissRequest = { activeShortcutSheet = null },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = RewardsThemeTokens.CardBgDark,
                contentColor = RewardsThemeTokens.TextWhite
            ) {
                MissionsHubSheetContent(
                    runningMissions = runningMissions,
                    upcomingMissions = upcomingMissions,
                    filteredClaimedMissions = filteredClaimedMissions,
                    viewModel = viewModel,
                    onNavigateToDeposit = onNavigateToDeposit,
                    onNavigateToLogin = onNavigateToLogin,
                    quickFilter = quickFilter,
                    isLoggedIn = isLoggedIn,
                    selectedTabState = selectedTab,
                    remainingSeconds = remainingSeconds,
                    isLoading = isLoading,
                    targetsData = targetsData,
                    errorMessage = errorMessage,
                    claimingTargetId = claimingTargetId
                )
            }
        } else {
            // Claims pass the target id and type straight to viewModel.claimMissionTarget.
            // claimingTargetId is handed down unchanged from the view model.
            RewardModuleDetailSheet(
                module = module,
                targetsData = targetsData,
                claimingTargetId = claimingTargetId,
                onClaim = { targetId, targetType -> viewModel.claimMissionTarget(targetId, targetType) },
                onNavigateToDeposit = onNavigateToDeposit,
                onDismiss = { activeShortcutSheet = null }
            )
        }
    }
}

/*
 * Draws the top bar for the rewards missions hub, private to this file.
 * The top bar shows a back button, a one-line title with an optional wallet balance beneath it,
 * and a refresh button. Refreshing hands the current quick filter to the view model's
 * loadPlayerTargets. The caller owns the filter state and the wallet state, and
 * this code only reads them.
 */
// ── Top bar ────────────────────────────────────────────────────────────────
@Composable
private fun AmrPuruskarMissionsHubTopBar(
    onBack: () -> Unit,
    viewModel: MainViewModel,
    quickFilter: State<String>,
    walletState: State<Wallet?>
) {
    // The background comes before statusBarsPadding, so the dark colour also fills the status-bar
    // area while the buttons and title sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RewardsThemeTokens.BackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp size gives a standard touch target, and the test tag lets UI tests find the
        // button.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(48.dp)
                .testTag("rewards_back_button")
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = RewardsThemeTokens.TextWhite
            )
        }
        // weight(1f) gives the title column all the width left between the two fixed 48dp buttons,
        // which keeps the text centred between them.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "আমার পুরস্কার ও মিশন হাব",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = RewardsThemeTokens.TextWhite,
                maxLines = 1
            )
            // Reading the state here makes this part recompose when the wallet changes. While it
            // is null, no balance line is shown at all.
            val wallet = walletState.value
            if (wallet != null) {
                // The amount comes from passing cashBalance through
                // RewardsTargetsParser.formatBdtAmount, and the line ends with "BDT".
                Text(
                    text = "\u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f: \u09f3${RewardsTargetsParser.formatBdtAmount(wallet.cashBalance)} BDT",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = RewardsThemeTokens.GoldPrimary,
                    modifier = Modifier.testTag("rewards_wallet_balance_text")
                )
            }
        }
        // quickFilter.value is read inside the click lambda, so a refresh uses the filter in
        // effect at the moment of the tap.
        IconButton(
            onClick = { viewModel.loadPlayerTargets(quickFilter.value) },
            modifier = Modifier
                .size(48.dp)
                .testTag("rewards_refresh_button")
        ) {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = RewardsThemeTokens.TextWhite
            )
        }
    }
}

/*
 * Renders the rewards missions hub as a pull-to-refresh list with a lifetime earnings card, a
 * five-shortcut grid and a trailing spacer. Pulling to refresh reloads player targets through the
 * view model, using the quick filter value current at that moment. Tapping a shortcut triggers a
 * light haptic, then either stores the chosen module in the caller's shared sheet state or calls
 * the referral callback. The caller owns all the state passed in, and this code only reads it,
 * except for the sheet state it writes.
 */
// Missions hub content: the pull-to-refresh wrapper, the scrolling list of its
// items and the shortcut handling.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MissionsHubContent(
    viewModel: MainViewModel,
    quickFilter: State<String>,
    isLoading: State<Boolean>,
    targetsData: State<PlayerTargetsData?>,
    vipLevel: Int,
    totalEarned: Double,
    readyCounts: RewardsReadyCounts,
    onOpenReferral: () -> Unit,
    activeShortcutSheet: MutableState<ShortcutModule?>,
    innerPadding: PaddingValues
) {
    // The refresh indicator only shows while reloading data that is already on screen.
    val isRefreshing = isLoading.value && targetsData.value != null
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.loadPlayerTargets(quickFilter.value, false) },
        modifier = Modifier.fillMaxSize().padding(innerPadding)
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("rewards_missions_scroll_list"),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Fixed keys let the lazy list keep each item's state across recompositions.
            item(key = "lifetime_card") {
                LifetimeTotalEarnedCard(vipLevel = vipLevel, totalEarned = totalEarned)
            }

            item(key = "top_shortcuts_grid_5") {
                TopShortcutsGrid5(
                    readyCounts = readyCounts,
                    onShortcutClick = { module ->
                        viewModel.triggerLightHaptic()
                        when (module) {
                            ShortcutModule.MISSIONS, ShortcutModule.SIGN_IN, ShortcutModule.REBATE, ShortcutModule.VIP -> {
                                // Writing this shared state is the only effect here, and the
                                // caller decides how to show the sheet.
                                activeShortcutSheet.value = module
                            }
                            // Invite is the one shortcut that leaves the hub through the callback
                            // instead of opening a sheet.
                            ShortcutModule.INVITE -> onOpenReferral()
                        }
                    }
                )
            }

            item(key = "bottom_nav_spacer") {
                // Adds 40dp on top of the list's 28dp bottom content padding, so the last card can
                // scroll clear of the bottom edge.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}

/*
 * Renders pieces of the rewards area. The sheet body passes mission-hub state into the
 * three-section card and sends its tab, filter, claim and reload events either to the view model
 * or to the caller's state holder. The shortcut dialog uses one ShortcutModule value to choose its
 * title, description, icon, amount and button action. It does not close itself: it calls its
 * dismiss callback, and the caller decides whether it stays on screen.
 */
// ─────────────────────────────────────────────────────────────────────────────
// MISSIONS SHEET CONTENT (3 SECTIONS)
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun ColumnScope.MissionsHubSheetContent(
    viewModel: MainViewModel,
    selectedTabState: MutableState<MissionsHubTab>,
    isLoggedIn: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    quickFilter: String,
    claimingTargetId: String?,
    remainingSeconds: Long,
    runningMissions: List<MissionTargetItem>,
    upcomingMissions: List<MissionTargetItem>,
    filteredClaimedMissions: List<ClaimedMissionItem>,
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
            .verticalScroll(rememberScrollState())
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
            countdownSeconds = remainingSeconds,
            runningMissions = runningMissions,
            upcomingMissions = upcomingMissions,
            claimedMissions = filteredClaimedMissions,
            quickFilter = quickFilter,
            isInitialLoading = isLoading && targetsData == null,
            errorMessage = errorMessage,
            claimingTargetId = claimingTargetId,
            onSelectTab = { tab ->
                viewModel.triggerLightHaptic()
                selectedTabState.value = tab
            },
            onSelectQuickFilter = { filterKey ->
                viewModel.setTargetsQuickFilter(filterKey)
            },
            onClaimMission = { mission ->
                // A blank target type is claimed as a plain mission
                viewModel.claimMissionTarget(
                    mission.id,
                    if (mission.targetType.isBlank()) "MISSION" else mission.targetType
                )
            },
            onGoDeposit = onNavigateToDeposit,
            onNavigateToLogin = onNavigateToLogin,
            onRetry = {
                viewModel.loadPlayerTargets(quickFilter, false)
            }
        )
    }
}

// Active Shortcut Sheet Renderer
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RewardModuleDetailSheet(
    module: ShortcutModule,
    targetsData: PlayerTargetsData?,
    claimingTargetId: String?,
    onClaim: (targetId: String, targetType: String) -> Unit,
    onNavigateToDeposit: () -> Unit,
    onDismiss: () -> Unit
) {
    val signIn = targetsData?.signIn
    val rebate = targetsData?.rebate
    val vip = targetsData?.vip
    // Each module has its own title, a line from its summary, the amount it pays now and, when
    // that amount can be claimed, the target to claim. MISSIONS and INVITE never open this sheet.
    val sheetTitle = when (module) {
        ShortcutModule.SIGN_IN -> "দৈনিক সাইন ইন বোনাস"
        ShortcutModule.REBATE -> "ইনস্ট্যান্ট রিবেট পুরস্কার"
        ShortcutModule.VIP -> "ভিআইপি আপগ্রেড বোনাস"
        ShortcutModule.MISSIONS -> "দৈনিক মিশন"
        ShortcutModule.INVITE -> "বন্ধুকে আমন্ত্রণ"
    }
    val descriptionText = when (module) {
        ShortcutModule.SIGN_IN -> "স্ট্রিক: ${signIn?.streakDays ?: 0} দিন · আগামীকাল ৳${RewardsTargetsParser.formatBdtAmount(signIn?.nextRewardAmount ?: 0.0)}"
        ShortcutModule.REBATE -> "আজকের বাজি ৳${RewardsTargetsParser.formatBdtAmount(rebate?.totalWageredToday ?: 0.0)} · রিবেট ${rebate?.ratePercent ?: 0.0}%"
        ShortcutModule.VIP -> "${vip?.vipTitle ?: "VIP 1"} · টার্নওভার ৳${RewardsTargetsParser.formatBdtAmount(vip?.currentTurnover ?: 0.0)} / ৳${RewardsTargetsParser.formatBdtAmount(vip?.nextLevelTurnover ?: 0.0)}"
        ShortcutModule.MISSIONS, ShortcutModule.INVITE -> ""
    }
    val amount = when (module) {
        ShortcutModule.SIGN_IN -> signIn?.todayRewardAmount
        ShortcutModule.REBATE -> rebate?.availableAmount
        ShortcutModule.VIP -> vip?.upgradeBonusAmount
        ShortcutModule.MISSIONS, ShortcutModule.INVITE -> null
    } ?: 0.0
    val claimTarget = when (module) {
        ShortcutModule.SIGN_IN -> signIn?.takeIf { it.canClaimToday }?.let { it.targetId to it.targetType }
        ShortcutModule.REBATE -> rebate?.takeIf { it.canClaim }?.let { it.targetId to it.targetType }
        ShortcutModule.VIP -> vip?.takeIf { it.canClaimUpgrade }?.let { it.targetId to it.targetType }
        ShortcutModule.MISSIONS, ShortcutModule.INVITE -> null
    }?.takeIf { amount > 0 && !it.first.isNullOrBlank() }

    // BasicAlertDialog handles only dismissal: a back press or an outside tap calls
    // onDismissRequest. The Surface inside draws the visible card.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            color = RewardsThemeTokens.CardBgDark,
            border = androidx.compose.foundation.BorderStroke(1.dp, RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.3f))
        ) {
            // widthIn caps the card at 340 dp on wide screens, and spacedBy puts a 14 dp gap
            // between the icon, title, description, status box and buttons.
            Column(
                modifier = Modifier.padding(20.dp).widthIn(max = 340.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier.size(48.dp).clip(androidx.compose.foundation.shape.CircleShape).background(RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    // ShortcutIconMapper picks the icon from the same module. The content
                    // description is null because the title text below already names the dialog.
                    Icon(ShortcutIconMapper.getIconByModule(module), null, tint = RewardsThemeTokens.EmeraldAccent, modifier = Modifier.size(24.dp))
                }
                
                Text(sheetTitle, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = RewardsThemeTokens.TextWhite)
                
                Text(descriptionText, fontSize = 12.sp, color = RewardsThemeTokens.TextSlate300, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                Text("৳${RewardsTargetsParser.formatBdtAmount(amount)}", fontSize = 22.sp, fontWeight = FontWeight.Black, color = RewardsThemeTokens.GoldPrimary, fontFamily = FontFamily.Monospace)
                
                // Both buttons use weight(1f), so they split the row evenly whatever their label
                // lengths.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)) {
                    androidx.compose.material3.OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, RewardsThemeTokens.TextSlate300.copy(alpha = 0.2f)),
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = RewardsThemeTokens.TextSlate300)
                    ) {
                        Text("Close", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    
                    // A reward that can be claimed now is claimed; otherwise the way to earn it
                    // is to play, so the button leads to the deposit.
                    androidx.compose.material3.Button(
                        onClick = { claimTarget?.let { onClaim(it.first!!, it.second) } ?: onNavigateToDeposit() },
                        enabled = claimTarget == null || claimingTargetId != claimTarget.first,
                        modifier = Modifier.weight(1f).height(44.dp).testTag("reward_module_action"),
                        shape = RoundedCornerShape(12.dp),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = if (claimTarget != null) RewardsThemeTokens.EmeraldAccent else RewardsThemeTokens.GoldPrimary,
                            contentColor = RewardsThemeTokens.BackgroundDark
                        )
                    ) {
                        Text(if (claimTarget != null) "Claim Now" else "Deposit", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

/*
 * Draws the rewards missions card as a stateless composable: the caller owns every value shown and
 * every action, passing lists, flags and the countdown in, and receiving taps back through the
 * lambdas. The header and tab bar always render; the body below them is picked by a single
 * priority chain of logged-out state, then first load, then an error with no data at all, and only
 * then the selected tab's missions. Nothing is filtered or sorted here. The claimed list and quick
 * filter arrive already decided, and each tab draws its list in the order given.
 */
// Section card of the rewards missions hub: header, tab bar, and the login, loading,
// error or per-tab mission content.
@Composable
fun MissionsHub3SectionCard(
    isLoggedIn: Boolean,
    selectedTab: MissionsHubTab,
    countdownSeconds: Long,
    runningMissions: List<MissionTargetItem>,
    upcomingMissions: List<MissionTargetItem>,
    claimedMissions: List<ClaimedMissionItem>,
    quickFilter: String,
    isInitialLoading: Boolean,
    errorMessage: String?,
    claimingTargetId: String?,
    onSelectTab: (MissionsHubTab) -> Unit,
    onSelectQuickFilter: (String) -> Unit,
    onClaimMission: (MissionTargetItem) -> Unit,
    onGoDeposit: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onRetry: () -> Unit,
    /** Null hides the inline view-all gateway. */
    onOpenFullHub: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // One shape is shared by the clip and the border, so the outline follows the same rounded
    // corners that cut the background.
    val cardShape = RoundedCornerShape(16.dp)
    // Three-stop dark vertical fill for the card body. It is rebuilt on each recomposition.
    val bg = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF111B33),
            Color(0xFF0C1426),
            Color(0xFF090F1D)
        )
    )
    // The border fades from a stronger warm tone at the top to a faint white at the bottom,
    // matching the direction of the body gradient.
    val borderBrush = Brush.verticalGradient(
        colors = listOf(
            Color(0x66FBBF24),
            Color(0x22F59E0B),
            Color(0x14FFFFFF)
        )
    )

    // The caller's modifier comes first, so outer padding or size constraints from the caller
    // apply outside the clip. Clip comes before background so the gradient does not paint past the
    // rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(bg)
            .border(width = 0.9.dp, brush = borderBrush, shape = cardShape)
            .testTag("missions_hub_3_section_card")
    ) {
        // Thin gradient highlight strip along the top edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.5.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xB3FBBF24),
                            Color(0xFFFFF3C4),
                            Color(0xB3F59E0B),
                            Color.Transparent
                        )
                    )
                )
        )

        // Second child of the Box, so it is drawn over the highlight strip. The 12dp padding keeps
        // content clear of the 1.5dp strip and the border.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            // Header row: icon + title + tag | countdown capsule + "সব" gateway.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) lets the left group take only the width left after the right-hand
                // capsule group is measured, so a long title is squeezed instead of pushing the
                // countdown off the card.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 30dp tile with a 9dp-rounded tint and border. contentAlignment centers the
                    // 16dp icon inside it.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(
                                        Color(0x33F59E0B),
                                        Color(0x14FBBF24)
                                    )
                                )
                            )
                            .border(
                                width = 0.8.dp,
                                color = Color(0x66FBBF24),
                                shape = RoundedCornerShape(9.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // This is the only element in the header with a content description. The
                        // title text next to it is read on its own.
                        Icon(
                            imageVector = Icons.Outlined.TrackChanges,
                            contentDescription = "Missions Hub",
                            tint = RewardsThemeTokens.GoldPrimary,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    // Fixed gap between the icon tile and the title column.
                    Spacer(Modifier.width(8.dp))
                    // Within the left group this column again takes all the width left beside the
                    // icon tile, so both texts under it are bounded by that width.
                    Column(modifier = Modifier.weight(1f)) {
                        // The title and its small tag chip sit on one line, 5dp apart.
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // Limited to one line. With the default overflow, text past the
                            // available width is clipped, not wrapped.
                            Text(
                                text = "মিশন ও টার্গেট",
                                color = RewardsThemeTokens.TextWhite,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1
                            )
                            // Tag chip. Padding is applied last, so the tint and border cover the
                            // padded area around the label.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(Color(0x24FBBF24))
                                    .border(
                                        0.6.dp,
                                        Color(0x55FBBF24),
                                        RoundedCornerShape(5.dp)
                                    )
                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                            ) {
                                // Label of the tag chip, in the accent gold at a small size.
                                Text(
                                    text = "৩ বিভাগ",
                                    color = RewardsThemeTokens.GoldPrimary,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Second header line under the title, also one line, in a muted slate
                        // color.
                        Text(
                            text = "রাত ১২টায় (ঢাকা) স্বয়ংক্রিয় রিসেট",
                            color = RewardsThemeTokens.TextSlate400,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                }
                // Minimum gap kept between the weighted left group and the right group when the
                // title runs long.
                Spacer(Modifier.width(6.dp))
                // The right group holds the countdown capsule and, if a handler was given, the
                // view-all pill, 5dp apart.
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Pill-shaped countdown capsule. Padding comes after the border, so the border
                    // hugs the outer edge and the text sits inside. The test tag lets UI tests
                    // find the timer.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color(0xFF060A13))
                            .border(
                                0.8.dp,
                                Color(0x55F59E0B),
                                CircleShape
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("missions_countdown_timer"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Small 5dp gold dot shown ahead of the time text.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(RewardsThemeTokens.GoldPrimary)
                        )
                        // Gap between the dot and the time text.
                        Spacer(Modifier.width(5.dp))
                        // Formatted from countdownSeconds on every recomposition. The caller has
                        // to keep updating that value for the display to tick. A monospace font
                        // keeps the digits equal width, so the capsule does not change size as the
                        // seconds change.
                        Text(
                            text = RewardsTargetsParser.formatCountdownHms(countdownSeconds),
                            color = RewardsThemeTokens.GoldPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    // The pill exists only when a handler is given. Because onOpenFullHub is a
                    // read-only parameter, the null check smart-casts it, so it can be passed
                    // straight to clickable.
                    if (onOpenFullHub != null) {
                        // Clip comes before clickable, so the press ripple stays inside the
                        // circle. Clickable comes before padding, so the whole padded pill is the
                        // touch area and not only the text and chevron.
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color(0x1AFBBF24))
                                .border(
                                    0.8.dp,
                                    Color(0x55FBBF24),
                                    CircleShape
                                )
                                .clickable(onClick = onOpenFullHub)
                                .padding(horizontal = 7.dp, vertical = 4.dp)
                                .testTag("profile_missions_view_all_button"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Short gold label of the view-all pill.
                            Text(
                                text = "সব",
                                color = RewardsThemeTokens.GoldPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The chevron carries the content description for the pill, so
                            // accessibility services announce the action even though the visible
                            // label is short.
                            Icon(
                                imageVector = Icons.Outlined.ChevronRight,
                                contentDescription = "View all rewards",
                                tint = RewardsThemeTokens.GoldPrimary,
                                modifier = Modifier.size(13.dp)
                            )
                        }
                    }
                }
            }

            // The tab bar that follows is given the three list sizes as passed in. Its counts
            // therefore change whenever the caller swaps in new lists, including a claimed list
            // the caller has already narrowed by the quick filter.
            Spacer(Modifier.height(10.dp))

            // Three-tab segmented bar.
            MissionsSegmentedTabBar(
                selectedTab,
                runningMissions.size,
                upcomingMissions.size,
                claimedMissions.size,
                onSelectTab
            )

            // Fixed gap between the tab bar and the body area.
            Spacer(Modifier.height(10.dp))

            // Body: login prompt, loading, error, or the selected tab's content.
            when {
                // Checked first, so a logged-out user sees only the login prompt, even if
                // isInitialLoading is true or an errorMessage is set.
                !isLoggedIn -> {
                    // Centered login card: an icon, a prompt, then a button, padded 20dp on all
                    // sides.
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(RewardsThemeTokens.CardBgDark)
                            .border(
                                1.dp,
                                RewardsThemeTokens.LifetimeCardBorder,
                                RoundedCornerShape(14.dp)
                            )
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Decorative icon, so it has a null description. The text below carries
                        // the meaning.
                        Icon(
                            imageVector = Icons.Outlined.LockOpen,
                            contentDescription = null,
                            tint = RewardsThemeTokens.GoldPrimary,
                            modifier = Modifier.size(34.dp)
                        )
                        // Space between the icon and the prompt text.
                        Spacer(Modifier.height(8.dp))
                        // Centered, bold prompt text above the button.
                        Text(
                            text = "দৈনিক মিশন ও পুরস্কার দেখতে লগইন করুন",
                            color = RewardsThemeTokens.TextWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        // Space between the prompt and the button.
                        Spacer(Modifier.height(12.dp))
                        // heightIn(min = 48.dp) keeps the button at least the common minimum touch
                        // height. Its label comes from loginButtonLabel(), and tapping it only
                        // calls onNavigateToLogin.
                        Button(
                            onClick = onNavigateToLogin,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = RewardsThemeTokens.GoldPrimary
                            ),
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("missions_login_button")
                        ) { loginButtonLabel() }
                    }
                }
                // Reached only when logged in. While true, the spinner replaces the whole body,
                // including any missions already in the lists, and the error branch is not
                // evaluated.
                isInitialLoading -> {
                    // The 36dp vertical padding gives the loading state a fixed height, so the
                    // card does not collapse while it waits.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 36.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Stacks the spinner over its caption, both centered horizontally.
                        androidx.compose.foundation.layout.Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A 32dp indeterminate spinner in the accent gold with a 3dp stroke.
                            CircularProgressIndicator(
                                color = RewardsThemeTokens.GoldPrimary,
                                modifier = Modifier.size(32.dp),
                                strokeWidth = 3.dp
                            )
                            // Gap between the spinner and the loading caption.
                            Spacer(Modifier.height(12.dp))
                            // Muted caption shown under the spinner.
                            Text(
                                text = "মিশন ও পুরস্কার লোড হচ্ছে...",
                                color = RewardsThemeTokens.TextSlate400,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // The error card shows only when all three lists are empty. For example, with
                // errorMessage set and two running missions, control falls to the else branch. The
                // two cards are drawn there, and the error text appears nowhere in this card. An
                // empty-string message still counts as an error here.
                errorMessage != null && runningMissions.isEmpty() && upcomingMissions.isEmpty() && claimedMissions.isEmpty() -> {
                    // Same layout as the login card, but with a border in the rose tone at 35%
                    // alpha.
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(RewardsThemeTokens.CardBgDark)
                            .border(
                                1.dp,
                                RewardsThemeTokens.RoseBadge.copy(alpha = 0.35f),
                                RoundedCornerShape(14.dp)
                            )
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Decorative icon in the rose tone, with a null content description.
                        Icon(
                            imageVector = Icons.Outlined.CloudOff,
                            contentDescription = null,
                            tint = RewardsThemeTokens.RoseBadge,
                            modifier = Modifier.size(34.dp)
                        )
                        // Gap between the icon and the message text.
                        Spacer(Modifier.height(8.dp))
                        // errorMessage is smart-cast to non-null here because the branch condition
                        // checked it and it is a read-only parameter.
                        Text(
                            text = errorMessage,
                            color = RewardsThemeTokens.TextSlate300,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        // Gap between the message and the retry button.
                        Spacer(Modifier.height(12.dp))
                        // Retry only calls onRetry. Any loading or refreshed state has to come
                        // back in through the parameters for the body to change.
                        Button(
                            onClick = onRetry,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = RewardsThemeTokens.GoldPrimary
                            ),
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("missions_retry_button")
                        ) { retryButtonLabel() }
                    }
                }
                else -> {
                    // Runs only when logged in, not loading, and either no error is set or at
                    // least one list has data.
                    when (selectedTab) {
                        // Unlike the other two tabs, the running tab shows no banner or chips. It
                        // shows either the empty state or the cards.
                        MissionsHubTab.RUNNING -> {
                            // An empty running list gets its own message and icon instead of a
                            // blank area.
                            if (runningMissions.isEmpty()) {
                                MissionsEmptyState(
                                    icon = Icons.Outlined.EmojiEvents,
                                    title = "আজকের কোনো চলমান মিশন নেই",
                                    subtitle = "ঢাকা মধ্যরাত (০০:০০) এ নতুন দৈনিক মিশন স্বয়ংক্রিয়ভাবে যুক্ত হবে।"
                                )
                            } else {
                                // Cards are stacked 8dp apart.
                                androidx.compose.foundation.layout.Column(
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Every card is composed at once, not lazily, and without
                                    // keys. Cards are identified by position, so reordering the
                                    // list rebinds cards by index. Only the card whose id equals
                                    // claimingTargetId is marked as claiming. For example, with
                                    // ids t1 and t2 and claimingTargetId t2, only the second card
                                    // gets true, and a null id marks none. Each claim lambda
                                    // captures its own mission.
                                    runningMissions.forEach { mission ->
                                        RunningMissionCard(
                                            mission,
                                            claimingTargetId == mission.id,
                                            { onClaimMission(mission) },
                                            onGoDeposit
                                        )
                                    }
                                }
                            }
                        }
                        // The notice banner below is drawn whether or not the upcoming list is
                        // empty, so it sits above the empty state too.
                        MissionsHubTab.UPCOMING -> {
                            androidx.compose.foundation.layout.Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Notice that these missions become active at Dhaka midnight.
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(11.dp))
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(
                                                    Color(0x22A855F7),
                                                    Color(0x18EC4899)
                                                )
                                            )
                                        )
                                        .border(
                                            0.75.dp,
                                            Color(0x4DA855F7),
                                            RoundedCornerShape(11.dp)
                                        )
                                        .padding(horizontal = 10.dp, vertical = 8.dp)
                                        .testTag("upcoming_notice_banner"),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Decorative icon in a light violet tint, matching the violet
                                    // banner.
                                    Icon(
                                        imageVector = Icons.Outlined.AutoAwesome,
                                        contentDescription = null,
                                        tint = Color(0xFFD8B4FE),
                                        modifier = Modifier.size(15.dp)
                                    )
                                    // Gap between the icon and the banner text.
                                    Spacer(Modifier.width(7.dp))
                                    // The banner text may wrap across several lines. A 15sp line
                                    // height keeps the wrapped lines compact.
                                    Text(
                                        text = "আগামীকাল ঢাকা মধ্যরাত (০০:০০) এ এই মিশনগুলো স্বয়ংক্রিয়ভাবে সক্রিয় হবে।",
                                        color = Color(0xFFF3E8FF),
                                        fontSize = 11.sp,
                                        lineHeight = 15.sp
                                    )
                                }
                                // Shown below the banner when the caller passes no upcoming
                                // missions.
                                if (upcomingMissions.isEmpty()) {
                                    MissionsEmptyState(
                                        icon = Icons.Outlined.Schedule,
                                        title = "আগামীকালের মিশন শীঘ্রই আসছে",
                                        subtitle = "পরবর্তী দিনের নির্ধারিত মিশনগুলো এখানে দেখা যাবে।"
                                    )
                                } else {
                                    // As with running missions, each upcoming card is composed
                                    // eagerly, in the order given.
                                    upcomingMissions.forEach { mission ->
                                        UpcomingMissionCard(mission)
                                    }
                                }
                            }
                        }
                        // The filter chips are always drawn, so the user can switch filters even
                        // when the current filter leaves nothing to show.
                        MissionsHubTab.CLAIMED -> {
                            androidx.compose.foundation.layout.Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Quick date filter chips: All / Today / Last 7 days.
                                val filterOptions = listOf(
                                    "all" to "সব",
                                    "today" to "আজ",
                                    "7d" to "গত ৭ দিন"
                                )
                                // Chips are placed left to right, 6dp apart, and aligned to the
                                // top in case their heights differ.
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("claimed_filter_chips_row"),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // A chip is selected when quickFilter equals its key, ignoring
                                    // case. "TODAY" highlights the today chip, and an unknown
                                    // value such as "30d" highlights none. A tap reports the
                                    // chip's lowercase key and does not filter anything here.
                                    filterOptions.forEach { (key, label) ->
                                        val isSelected = quickFilter.equals(key, ignoreCase = true)
                                        // heightIn(min = 32.dp) keeps a usable tap height.
                                        // Clickable is placed before padding, so the whole pill
                                        // responds to taps. The test tag embeds the key, for
                                        // example claimed_filter_7d.
                                        Box(
                                            modifier = Modifier
                                                .heightIn(min = 32.dp)
                                                .clip(CircleShape)
                                                .background(
                                                    if (isSelected) RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.18f)
                                                    else Color(0x0DFFFFFF)
                                                )
                                                .border(
                                                    0.8.dp,
                                                    if (isSelected) RewardsThemeTokens.EmeraldAccent
                                                    else RewardsThemeTokens.CardBorderDefault,
                                                    CircleShape
                                                )
                                                .clickable { onSelectQuickFilter(key) }
                                                .padding(horizontal = 13.dp, vertical = 5.dp)
                                                .testTag("claimed_filter_$key"),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The label's color and weight follow isSelected,
                                            // alongside the chip's fill and border.
                                            Text(
                                                text = label,
                                                color = if (isSelected) RewardsThemeTokens.EmeraldAccent
                                                else RewardsThemeTokens.TextSlate300,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                            )
                                        }
                                    }
                                }

                                // Only emptiness is checked, so the same message appears when
                                // nothing was ever claimed and when the caller's filter left no
                                // entries.
                                if (claimedMissions.isEmpty()) {
                                    MissionsEmptyState(
                                        icon = Icons.Outlined.CardGiftcard,
                                        title = "কোনো ক্লেইম করা মিশন পাওয়া যায়নি",
                                        subtitle = "আজকের মিশন সম্পন্ন করে পুরস্কার সংগ্রহ করলে তা এখানে সংরক্ষিত থাকবে।"
                                    )
                                } else {
                                    // The claimed cards follow the order of the list as passed in.
                                    claimedMissions.forEach { mission ->
                                        ClaimedMissionCard(mission)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws a private full-width rounded card that stacks an icon, a bold title and a smaller
 * subtitle, all centred, using colours from RewardsThemeTokens.
 */
@Composable
private fun MissionsEmptyState(icon: ImageVector, title: String, subtitle: String) {
    // Modifier order matters: clip comes before background so the fill stays inside the 14.dp
    // rounded corners, the border reuses that shape so its outline lines up, and padding comes
    // last so the content sits inside the border.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(RewardsThemeTokens.CardBgDark).border(1.dp, RewardsThemeTokens.CardBorderDefault, RoundedCornerShape(14.dp)).padding(horizontal = 18.dp, vertical = 26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription means screen readers skip the icon, leaving the title and
        // subtitle to carry the meaning.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = RewardsThemeTokens.TextSlate400)
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = title, color = RewardsThemeTokens.TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(4.dp))
        // The 17.sp line height on 12.sp text keeps a centred subtitle readable when it wraps.
        Text(text = subtitle, color = RewardsThemeTokens.TextSlate400, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
    }
}

// ── Lifetime card and shortcut grid ────────────────────────────────────────
@Composable
private fun LifetimeTotalEarnedCard(vipLevel: Int, totalEarned: Double) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(RewardsThemeTokens.diagonalGradient(RewardsThemeTokens.CardBgDark, RewardsThemeTokens.BackgroundDark))
            .border(1.dp, RewardsThemeTokens.LifetimeCardBorder, RoundedCornerShape(16.dp))
            .padding(16.dp)
            .testTag("rewards_lifetime_card")
    ) {
        Text("VIP $vipLevel", color = RewardsThemeTokens.GoldPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("মোট অর্জিত পুরস্কার", color = RewardsThemeTokens.TextSlate400, fontSize = 12.sp)
        Text(
            text = "৳${RewardsTargetsParser.formatBdtAmount(totalEarned)}",
            color = RewardsThemeTokens.TextWhite,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

// Five shortcuts, each with the count of rewards ready in it.
@Composable
private fun TopShortcutsGrid5(readyCounts: RewardsReadyCounts, onShortcutClick: (ShortcutModule) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ShortcutModule.entries.forEach { module ->
            val (label, ready) = when (module) {
                ShortcutModule.SIGN_IN -> "সাইন ইন" to readyCounts.signIn
                ShortcutModule.MISSIONS -> "মিশন" to readyCounts.missions
                ShortcutModule.REBATE -> "রিবেট" to readyCounts.rebate
                ShortcutModule.VIP -> "ভিআইপি" to readyCounts.vip
                ShortcutModule.INVITE -> "আমন্ত্রণ" to readyCounts.referral
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(RewardsThemeTokens.ShortcutBg)
                    .border(1.dp, RewardsThemeTokens.ShortcutBorder, RoundedCornerShape(12.dp))
                    .clickable { onShortcutClick(module) }
                    .padding(vertical = 10.dp)
                    .testTag("rewards_shortcut_${module.name.lowercase()}"),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BadgedBox(badge = { if (ready > 0) Badge(containerColor = RewardsThemeTokens.RoseBadge) { Text("$ready") } }) {
                    Icon(ShortcutIconMapper.getIconByModule(module), contentDescription = null, tint = RewardsThemeTokens.GoldPrimary)
                }
                Spacer(Modifier.height(6.dp))
                Text(label, color = RewardsThemeTokens.TextWhite, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

private object ShortcutIconMapper {
    fun getIconByModule(module: ShortcutModule): ImageVector = when (module) {
        ShortcutModule.SIGN_IN -> Icons.Outlined.EventAvailable
        ShortcutModule.MISSIONS -> Icons.Outlined.TrackChanges
        ShortcutModule.REBATE -> Icons.Outlined.Savings
        ShortcutModule.VIP -> Icons.Outlined.WorkspacePremium
        ShortcutModule.INVITE -> Icons.Outlined.GroupAdd
    }
}

/** Shares the player's invite code: their player id, which a friend enters as referral code on registering. */
fun shareReferralCode(context: android.content.Context, code: String) {
    context.startActivity(android.content.Intent.createChooser(android.content.Intent().apply {
        action = android.content.Intent.ACTION_SEND
        putExtra(android.content.Intent.EXTRA_TEXT, "Share this with your friends to earn guaranteed payouts!\n\nUnique Code: $code")
        type = "text/plain"
    }, "Share Referral"))
}

// ── Pieces of the three-section card ───────────────────────────────────────
@Composable
private fun MissionsSegmentedTabBar(
    selectedTab: MissionsHubTab,
    runningCount: Int,
    upcomingCount: Int,
    claimedCount: Int,
    onSelectTab: (MissionsHubTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(Color(0xFF060A13))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        MissionsHubTab.entries.forEach { tab ->
            val count = when (tab) {
                MissionsHubTab.RUNNING -> runningCount
                MissionsHubTab.UPCOMING -> upcomingCount
                MissionsHubTab.CLAIMED -> claimedCount
            }
            val isSelected = tab == selectedTab
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 36.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (isSelected) tab.activeColor.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable { onSelectTab(tab) }
                    .testTag("missions_tab_${tab.key}"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(tab.icon, contentDescription = null, tint = if (isSelected) tab.activeColor else RewardsThemeTokens.TextSlate400, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(3.dp))
                Text(
                    text = "${tab.title} ($count)",
                    color = if (isSelected) tab.activeColor else RewardsThemeTokens.TextSlate400,
                    fontSize = 10.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun RunningMissionCard(mission: MissionTargetItem, isClaiming: Boolean, onClaim: () -> Unit, onGoDeposit: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(RewardsThemeTokens.CardBgDark)
            .border(1.dp, if (mission.isClaimable) RewardsThemeTokens.GoldPrimary else RewardsThemeTokens.CardBorderDefault, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mission.title, color = RewardsThemeTokens.TextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("+৳${RewardsTargetsParser.formatBdtAmount(mission.rewardAmount)}", color = RewardsThemeTokens.GoldPrimary, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
        mission.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = RewardsThemeTokens.TextSlate400, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = { mission.progressPercent.coerceIn(0, 100) / 100f },
            modifier = Modifier.fillMaxWidth().height(5.dp).clip(CircleShape),
            color = RewardsThemeTokens.EmeraldAccent,
            trackColor = RewardsThemeTokens.ShortcutBorder
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "৳${RewardsTargetsParser.formatBdtAmount(mission.currentAmount)} / ৳${RewardsTargetsParser.formatBdtAmount(mission.targetAmount)}",
                color = RewardsThemeTokens.TextSlate300,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f)
            )
            when {
                mission.isClaimed -> Text("✓ সংগৃহীত", color = RewardsThemeTokens.EmeraldAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                mission.isClaimable -> Button(
                    onClick = onClaim,
                    enabled = !isClaiming,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RewardsThemeTokens.GoldPrimary),
                    modifier = Modifier.heightIn(min = 40.dp).testTag("mission_claim_${mission.id}")
                ) {
                    if (isClaiming) CircularProgressIndicator(color = RewardsThemeTokens.BackgroundDark, modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("ক্লেইম করুন", color = RewardsThemeTokens.BackgroundDark, fontWeight = FontWeight.Bold)
                }
                mission.kind.contains("DEPOSIT", ignoreCase = true) -> TextButton(onClick = onGoDeposit) {
                    Text("ডিপোজিট করুন", color = RewardsThemeTokens.GoldPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun UpcomingMissionCard(mission: MissionTargetItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(RewardsThemeTokens.CardBgDark)
            .border(1.dp, RewardsThemeTokens.CardBorderDefault, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Lock, contentDescription = null, tint = RewardsThemeTokens.PurpleStart, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(mission.title, color = RewardsThemeTokens.TextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("টার্গেট ৳${RewardsTargetsParser.formatBdtAmount(mission.targetAmount)}", color = RewardsThemeTokens.TextSlate400, fontSize = 11.sp)
        }
        Text("+৳${RewardsTargetsParser.formatBdtAmount(mission.rewardAmount)}", color = RewardsThemeTokens.PurpleStart, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun ClaimedMissionCard(mission: ClaimedMissionItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(RewardsThemeTokens.CardBgDark)
            .border(1.dp, RewardsThemeTokens.EmeraldAccent.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(mission.title, color = RewardsThemeTokens.TextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(RewardsTargetsParser.formatDhakaDateTime(mission.claimedAt, mission.claimedAtMillis), color = RewardsThemeTokens.TextSlate400, fontSize = 11.sp)
        }
        Text("+৳${RewardsTargetsParser.formatBdtAmount(mission.amount)}", color = RewardsThemeTokens.EmeraldAccent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun loginButtonLabel() {
    Text("লগইন করুন", color = RewardsThemeTokens.BackgroundDark, fontWeight = FontWeight.Bold)
}

@Composable
private fun retryButtonLabel() {
    Text("আবার চেষ্টা করুন", color = RewardsThemeTokens.BackgroundDark, fontWeight = FontWeight.Bold)
}
