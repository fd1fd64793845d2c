/*
 * Renders the rewards and missions hub. It shows a top bar with a back button and three
 * quick-filter pills, then a scrolling column with a VIP card, a ready-rewards pile and a shortcut
 * grid, plus bottom sheets opened from that grid. All data comes from MainViewModel flows
 * collected as Compose state, and the screen only sends events back: load, filter change, claim
 * and popup dismissal. A one-second ticker counts down to the next Dhaka midnight; when it runs
 * out, it resets and silently reloads the targets. The open sheet is held locally in
 * activeShortcutSheet, while the claim-success popup is driven entirely by the view model.
 */
package com.example.ui.screens.rewards

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import kotlinx.coroutines.flow.collectLatest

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
    modifier: Modifier = Modifier
) {
    // Each collected flow recomposes the screen when it emits. targetsData is nullable, and the
    // fallbacks further down decide what to show while it is null.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val targetsData by viewModel.playerTargets.collectAsState()
    val isLoading by viewModel.isPlayerTargetsLoading.collectAsState()
    val errorMessage by viewModel.playerTargetsError.collectAsState()
    val claimingTargetId by viewModel.claimingTargetId.collectAsState()
    val quickFilter by viewModel.targetsQuickFilter.collectAsState()
    val claimPopupState by viewModel.claimPopupState.collectAsState()
    val user by viewModel.user.collectAsState()
    val wallet by viewModel.wallet.collectAsState()
    val turnoverStatus by viewModel.turnoverStatus.collectAsState()

    // Tab handed to the missions sheet. It starts at RUNNING and is remembered across
    // recompositions of this screen.
    var selectedTab by remember { mutableStateOf(MissionsHubTab.RUNNING) }
    // Null means no sheet is shown. A grid tap stores the module here, and the block after the
    // Scaffold picks which sheet to draw.
    var activeShortcutSheet by remember { mutableStateOf<ShortcutModule?>(null) }

    // Fetch targets on enter and whenever the login state changes
    LaunchedEffect(isLoggedIn) {
        // Runs on first composition and again whenever isLoggedIn changes, and fetches nothing
        // while logged out. isSilent is true whenever targets are already held, which pairs with
        // the spinner condition that shows only when loading with no data.
        if (isLoggedIn) viewModel.loadPlayerTargets(quickFilter, isSilent = targetsData != null)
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
                viewModel.loadPlayerTargets(quickFilter, isSilent = true)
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

    // Toast Channel
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on Unit, so the collector starts once while the screen stays in composition.
    // collectLatest cancels a snackbar still on screen when a newer message arrives, so the newest
    // toast replaces the old one.
    LaunchedEffect(Unit) {
        viewModel.toastEvent.collectLatest { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            Surface(
                color = RewardsThemeTokens.backgroundDark,
                contentColor = RewardsThemeTokens.textWhite,
                shadowElevation = 8.dp
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // SpaceBetween has only the back-and-title group as a child here, so that
                    // group sits at the start of the row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = RewardsThemeTokens.textWhite)
                            }
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "পুরস্কার এবং টার্গেট",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = RewardsThemeTokens.textWhite
                            )
                        }
                        
                    }

                    // Quick filter pills row
                    val filters = listOf(
                        "today" to "আজ",
                        "week" to "সপ্তাহ",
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
                            val bg = if (isSelected) RewardsThemeTokens.primaryBlueSoft else RewardsThemeTokens.highlightBgDark.copy(alpha = 0.4f)
                            val tint = if (isSelected) RewardsThemeTokens.primaryBlue else RewardsThemeTokens.textSecondary
                            val bcon = if (isSelected) RewardsThemeTokens.primaryBlue else RewardsThemeTokens.borderDark

                            Surface(
                                color = bg,
                                shape = RoundedCornerShape(8.dp),
                                border = AppBorder(1.dp, bcon),
                                modifier = Modifier.weight(1f).clickable { viewModel.setTargetsQuickFilter(key) },
                                contentColor = RewardsThemeTokens.textWhite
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
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = RewardsThemeTokens.cardBgDark,
                    contentColor = RewardsThemeTokens.textWhite,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.border(AppBorder(1.dp, RewardsThemeTokens.missionSucceededBgDark), RoundedCornerShape(12.dp))
                )
            }
        },
        containerColor = RewardsThemeTokens.backgroundDark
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
                CircularProgressIndicator(color = RewardsThemeTokens.primaryBlue)
            }
        } else {
            // Holds three fixed items. The mission lists and the countdown appear only inside the
            // missions sheet, not in this column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    VipTierHeroCard(vipLevel = vipLevel, totalEarned = totalEarned)
                }

                item {
                    ActionCenterReadyPile(readyCounts = readyCounts)
                }

                item {
                    // A tap only records the module; the sheet itself is drawn outside the
                    // Scaffold.
                    ShortcutHubGrid(
                        onShortcutClick = { module ->
                            activeShortcutSheet = module
                        }
                    )
                }
            }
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
            ModalBottomSheet(
                onDismissRequest = { activeShortcutSheet = null },
                containerColor = RewardsThemeTokens.cardBgDark,
                contentColor = RewardsThemeTokens.textWhite
            ) {
                MissionsSheetContent(
                    runningMissions = runningMissions,
                    upcomingMissions = upcomingMissions,
                    filteredClaimedMissions = filteredClaimedMissions,
                    viewModel = viewModel,
                    onNavigateToDeposit = onNavigateToDeposit,
                    onNavigateToLogin = onNavigateToLogin,
                    quickFilter = quickFilter,
                    isLoggedIn = isLoggedIn,
                    selectedTab = selectedTab,
                    remainingSeconds = remainingSeconds,
                    isLoading = isLoading,
                    targetsData = targetsData,
                    errorMessage = errorMessage,
                    claimingTargetId = claimingTargetId
                )
            }
        } else {
            // Claims pass the target id and type straight to viewModel.claimTarget.
            // claimingTargetId and turnoverStatus are handed down unchanged from the view model.
            RewardModuleDetailSheet(
                module = module,
                targetsData = targetsData,
                turnoverStatus = turnoverStatus,
                claimingTargetId = claimingTargetId,
                onClaim = { targetId, targetType -> viewModel.claimTarget(targetId, targetType) },
                onNavigateToDeposit = onNavigateToDeposit,
                onDismiss = { activeShortcutSheet = null }
            )
        }
    }

    // Shown whenever the view model holds a popup state. Dismissal goes back through
    // dismissClaimPopup, so the dialog stays until the view model clears that state.
    if (claimPopupState != null) {
        MissionClaimSuccessDialog(
            popupState = claimPopupState!!,
            onDismiss = { viewModel.dismissClaimPopup() }
        )
    }
}
