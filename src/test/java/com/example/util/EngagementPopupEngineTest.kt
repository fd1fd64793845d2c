/*
 * Drives EngagementPopupEngine through candidates, eligible and liveEvents using PlayerTargetsData
 * built by local helpers. mission builds an item with a target of 100, whose progressPercent
 * equals its current amount and which is completed exactly when claimable. targets stamps the
 * daily section with now, and input adds the login flag, cash balance and seen mission keys. Seen
 * keys take the form id@scheduledDate, as in "a@d1".
 */
package com.example.util

import com.example.data.model.DailyTargetsSection
import com.example.data.model.MissionTargetItem
import com.example.data.model.PlayerTargetsData
import com.example.data.model.RebateRewardSummary
import com.example.util.EngagementKind.ALMOST_THERE
import com.example.util.EngagementKind.GUEST_WELCOME
import com.example.util.EngagementKind.LOW_BALANCE
import com.example.util.EngagementKind.NEW_MISSION
import com.example.util.EngagementKind.RESET_SOON
import com.example.util.EngagementKind.REWARD_READY
import com.example.util.EngagementKind.SECRET_UPCOMING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngagementPopupEngineTest {
    private val e = EngagementPopupEngine
    /**
     * A fixed clock makes countdown end times and cooldown thresholds exact numbers.
     */
    private val now = 1_000_000_000L

    private fun mission(id: String, current: Double, claimable: Boolean = false, reward: Double = 50.0, kind: String = "DAILY_WAGER") =
        MissionTargetItem(id, "Mission $id", kind = kind, targetAmount = 100.0, currentAmount = current, rewardAmount = reward,
            progressPercent = current.toInt(), isCompleted = claimable, isClaimable = claimable, scheduledDate = "d1")

    private fun targets(vararg running: MissionTargetItem, upcoming: List<MissionTargetItem> = emptyList(), countdown: Long = 0) =
        PlayerTargetsData(dailyTargets = DailyTargetsSection(running.toList(), upcoming, countdownSeconds = countdown), fetchedAtMillis = now)

    private fun input(t: PlayerTargetsData?, cash: Double? = 500.0, seen: Set<String> = emptySet(), loggedIn: Boolean = true) =
        EngagementPopupEngine.Input(loggedIn, t, cash, seen, now, isBn = false)

    @Test
    fun aGuestOnlyGetsTheWelcomeAndAPlayerTheRankedTriggers() {
        // A guest gets only GUEST_WELCOME even when a reward is claimable. A logged-in player with
        // null targets gets nothing, despite the default cash of 500.
        assertEquals(listOf(GUEST_WELCOME), e.candidates(input(targets(mission("a", 100.0, true)), loggedIn = false)).map { it.kind })
        assertTrue(e.candidates(input(null)).isEmpty())
        // Traced case: "a" claimable gives REWARD_READY, "b" at 80 gives ALMOST_THERE, and "c" at
        // 10 adds nothing. The upcoming "u" gives SECRET_UPCOMING, the 3600 s countdown gives
        // RESET_SOON, and cash 20 gives LOW_BALANCE. All running missions are seen, so there is no
        // NEW_MISSION, and the asserted list fixes the ranking.
        val t = targets(mission("a", 100.0, true), mission("b", 80.0), mission("c", 10.0), upcoming = listOf(mission("u", 0.0)), countdown = 3_600)
        val popups = e.candidates(input(t, cash = 20.0, seen = setOf("a@d1", "b@d1", "c@d1")))
        assertEquals(listOf(REWARD_READY, RESET_SOON, ALMOST_THERE, SECRET_UPCOMING, LOW_BALANCE), popups.map { it.kind })
        // One reward pending: the popup claims it, and counts down to the reset.
        val ready = popups.first()
        assertEquals("a" to "MISSION", ready.claimTargetId to ready.claimTargetType)
        // The countdown of 3600 seconds becomes 3,600,000 ms added to now.
        assertEquals(now + 3_600_000L, ready.countdownEndMillis)
        assertEquals(EngagementAction.OPEN_CASINO, popups.single { it.kind == ALMOST_THERE }.action)
        assertTrue(popups.single { it.kind == SECRET_UPCOMING }.maskReward)
    }

    @Test
    fun twoRewardsAreTotalledWithoutATargetAndARebateAloneOpensTheHub() {
        // Two claimable missions worth 50 and 30 collapse into one popup totalling 80. Because no
        // single mission can be claimed, the claim target is null.
        val two = e.candidates(input(targets(mission("a", 100.0, true), mission("b", 100.0, true, reward = 30.0)))).first()
        assertEquals(80.0, two.rewardAmount!!, 0.0)
        assertNull(two.claimTargetId)
        // With only a claimable rebate and no daily section, exactly one popup appears. It opens
        // the rewards hub and claims the rebate's own targetId.
        val rebate = PlayerTargetsData(rebate = RebateRewardSummary(12.0, canClaim = true, targetId = "r1"), fetchedAtMillis = now)
        val onlyRebate = e.candidates(input(rebate)).single()
        assertEquals(EngagementAction.OPEN_REWARDS_HUB, onlyRebate.action)
        assertEquals("r1", onlyRebate.claimTargetId)
    }

    @Test
    fun aKindWaitsOutItsCooldownButNewMissionsNeverDo() {
        val t = targets(mission("a", 100.0, true), mission("n", 0.0))
        // eligible takes a lookup of the time each kind was last shown. Here REWARD_READY and
        // NEW_MISSION share the time last and every other kind reports 0. Mission "n" at 0,
        // unseen, produces NEW_MISSION.
        fun shown(last: Long) = e.eligible(input(t)) { kind -> if (kind == REWARD_READY || kind == NEW_MISSION) last else 0L }.map { it.kind }
        // One millisecond short of the cooldown hides REWARD_READY, while exactly the cooldown
        // shows it, so the boundary is inclusive. NEW_MISSION appears both times despite the same
        // last time.
        assertEquals(listOf(NEW_MISSION), shown(now - REWARD_READY.cooldownMs + 1))
        assertEquals(listOf(REWARD_READY, NEW_MISSION), shown(now - REWARD_READY.cooldownMs))
    }

    @Test
    fun liveEventsCelebrateAFlipToClaimableAndAnnounceUnseenArrivals() {
        // Between the two snapshots, "a" goes from 90 to claimable and two missions arrive, one of
        // them already in the seen set.
        val before = targets(mission("a", 90.0))
        val after = targets(mission("a", 100.0, true), mission("n", 0.0), mission("seen", 0.0))
        val events = e.liveEvents(before, after, seenMissionKeys = setOf("seen@d1"), isBn = false)
        // The flip produces a COMPLETED:a event first, claiming "a". The arrival event lists only
        // the unseen key n@d1, and comparing a snapshot with itself yields no events.
        assertEquals(Triple("COMPLETED:a", REWARD_READY, "a"), events.first().let { Triple(it.key, it.kind, it.claimTargetId) })
        assertEquals(setOf("n@d1"), events.single { it.kind == NEW_MISSION }.missionKeys)
        assertTrue(e.liveEvents(after, after, emptySet(), false).isEmpty())
    }
}
