/*
 * Draws the rewards missions card as a stateless composable: the caller owns every value shown and
 * every action, passing lists, flags and the countdown in, and receiving taps back through the
 * lambdas. The header and tab bar always render; the body below them is picked by a single
 * priority chain of logged-out state, then first load, then an error with no data at all, and only
 * then the selected tab's missions. Nothing is filtered or sorted here. The claimed list and quick
 * filter arrive already decided, and each tab draws its list in the order given.
 */
package com.example.ui.screens.rewards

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.ClaimedMissionItem
import com.example.data.model.MissionTargetItem
import com.example.util.RewardsTargetsParser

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
                            tint = RewardsThemeTokens.goldPrimary,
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
                                color = RewardsThemeTokens.textWhite,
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
                                    color = RewardsThemeTokens.goldPrimary,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Second header line under the title, also one line, in a muted slate
                        // color.
                        Text(
                            text = "রাত ১২টায় (ঢাকা) স্বয়ংক্রিয় রিসেট",
                            color = RewardsThemeTokens.textSlate400,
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
                                .background(RewardsThemeTokens.goldPrimary)
                        )
                        // Gap between the dot and the time text.
                        Spacer(Modifier.width(5.dp))
                        // Formatted from countdownSeconds on every recomposition. The caller has
                        // to keep updating that value for the display to tick. A monospace font
                        // keeps the digits equal width, so the capsule does not change size as the
                        // seconds change.
                        Text(
                            text = RewardsTargetsParser.formatCountdownHms(countdownSeconds),
                            color = RewardsThemeTokens.goldPrimary,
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
                                color = RewardsThemeTokens.goldPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The chevron carries the content description for the pill, so
                            // accessibility services announce the action even though the visible
                            // label is short.
                            Icon(
                                imageVector = Icons.Outlined.ChevronRight,
                                contentDescription = "View all rewards",
                                tint = RewardsThemeTokens.goldPrimary,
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
                            .background(RewardsThemeTokens.cardBgDark)
                            .border(
                                1.dp,
                                RewardsThemeTokens.lifetimeCardBorder,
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
                            tint = RewardsThemeTokens.goldPrimary,
                            modifier = Modifier.size(34.dp)
                        )
                        // Space between the icon and the prompt text.
                        Spacer(Modifier.height(8.dp))
                        // Centered, bold prompt text above the button.
                        Text(
                            text = "দৈনিক মিশন ও পুরস্কার দেখতে লগইন করুন",
                            color = RewardsThemeTokens.textWhite,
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
                                containerColor = RewardsThemeTokens.goldPrimary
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
                                color = RewardsThemeTokens.goldPrimary,
                                modifier = Modifier.size(32.dp),
                                strokeWidth = 3.dp
                            )
                            // Gap between the spinner and the loading caption.
                            Spacer(Modifier.height(12.dp))
                            // Muted caption shown under the spinner.
                            Text(
                                text = "মিশন ও পুরস্কার লোড হচ্ছে...",
                                color = RewardsThemeTokens.textSlate400,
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
                            .background(RewardsThemeTokens.cardBgDark)
                            .border(
                                1.dp,
                                RewardsThemeTokens.roseBadge.copy(alpha = 0.35f),
                                RoundedCornerShape(14.dp)
                            )
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Decorative icon in the rose tone, with a null content description.
                        Icon(
                            imageVector = Icons.Outlined.CloudOff,
                            contentDescription = null,
                            tint = RewardsThemeTokens.roseBadge,
                            modifier = Modifier.size(34.dp)
                        )
                        // Gap between the icon and the message text.
                        Spacer(Modifier.height(8.dp))
                        // errorMessage is smart-cast to non-null here because the branch condition
                        // checked it and it is a read-only parameter.
                        Text(
                            text = errorMessage,
                            color = RewardsThemeTokens.textSlate300,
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
                                containerColor = RewardsThemeTokens.goldPrimary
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
                                                    if (isSelected) RewardsThemeTokens.emeraldAccent.copy(alpha = 0.18f)
                                                    else Color(0x0DFFFFFF)
                                                )
                                                .border(
                                                    0.8.dp,
                                                    if (isSelected) RewardsThemeTokens.emeraldAccent
                                                    else RewardsThemeTokens.cardBorderDefault,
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
                                                color = if (isSelected) RewardsThemeTokens.emeraldAccent
                                                else RewardsThemeTokens.textSlate300,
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
