/*
 * Tests RewardsTargetsParser's payload parsing, claim-response parsing, claimed-history filtering
 * and Dhaka-time formatters. Each call takes an explicit epoch-millisecond clock, so results
 * depend on that argument rather than on the device clock. The expected figures below are traced
 * from those fixed instants.
 */
package com.example.util

import com.example.data.model.ClaimedMissionItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardsTargetsParserTest {
    private val p = RewardsTargetsParser

    /** 2024-01-01 23:00 in Dhaka. */
    private val lateEvening = 1704128400000L

    @Test
    fun targetsAreReadFromAFlatPayloadWithTheirFallbacks() {
        // Alternate keys are used: active for running, tomorrow for upcoming and history for
        // claimed. The " Today " argument ends up trimmed and lowercased as quickFilter.
        val t = p.parsePlayerTargets(
            """{"player":{"vipLevel":"2.7"},"missions":{"countdown":"0",
                "active":[{"title":"Bet","kind":"bet_daily","current":250,"target":1000},
                          {"targetId":"m2","type":"DEPOSIT_TURNOVER","status":"paid","target":100,"current":100}],
                "tomorrow":[{"id":"u1","isClaimable":true,"progress":100}],
                "history":[{"id":"c1","amount":"1,250.50","paidAt":"1704067200"},{"id":"c2","amount":-5}]},
                "rebate":{"amount":12.5}}""",
            " Today ", lateEvening
        )!!
        val (bet, deposit) = t.dailyTargets.running
        // The unnamed mission gets an index-based id, and bet_daily maps to DAILY_WAGER. 250 of
        // 1000 gives 25% and 750 remaining.
        assertEquals(listOf("mission_0", "DAILY_WAGER"), listOf(bet.id, bet.kind))
        assertEquals(25, bet.progressPercent)
        assertEquals(750.0, bet.remainingAmount, 0.0)
        assertFalse(bet.isCompleted || bet.isClaimable)
        assertEquals("DAILY_DEPOSIT", deposit.kind)
        // status "paid" marks the mission claimed and not claimable, even though current meets
        // target.
        assertTrue(deposit.isClaimed && !deposit.isClaimable)
        // An upcoming mission is never claimable, even when flagged isClaimable.
        assertFalse(t.dailyTargets.upcoming.single().isClaimable)
        // "1,250.50" parses to 1250.5 and the negative amount becomes 0. paidAt in seconds becomes
        // milliseconds.
        assertEquals(listOf(1250.5, 0.0), t.dailyTargets.claimed.map { it.amount })
        assertEquals(1704067200000L, t.dailyTargets.claimed[0].claimedAtMillis)
        // A countdown of "0" is replaced by the seconds until Dhaka midnight, which is 3600 at
        // 23:00.
        assertEquals(3600L, t.dailyTargets.countdownSeconds)
        // "2.7" rounds up to level 3, titled "VIP 3". Total earned sums the claimed amounts,
        // 1250.5 + 0, and no mission is ready. The rebate amount alone makes it claimable, and an
        // absent sign-in stays null.
        assertEquals(3, t.vipLevel)
        assertEquals("VIP 3", t.vip?.vipTitle)
        assertEquals(1250.5, t.totalRewardsEarned, 0.0)
        assertEquals(0, t.ready.missions)
        assertTrue(t.rebate!!.canClaim)
        assertNull(t.signIn)
        assertEquals("today", t.quickFilter)
    }

    @Test
    fun aRefusedOrBrokenTargetsBodyGivesNothing() {
        // success:false gives null even with a data object, as do blank and HTML bodies.
        assertNull(p.parsePlayerTargets("""{"success":false,"data":{}}"""))
        assertNull(p.parsePlayerTargets(" "))
        assertNull(p.parsePlayerTargets("<html>"))
    }

    @Test
    fun aClaimFollowsItsBodyOverTheHttpStatus() {
        // A missing body with status 500 gives a generic message with the code. Otherwise the
        // body's "error" or "message" text is used, HTML fails, and "error":null counts as no
        // error.
        assertEquals("Request failed (500)", p.parseClaimTargetResponse(null, false, 500).error)
        assertEquals("Limit reached", p.parseClaimTargetResponse("""{"error":"Limit reached"}""").error)
        assertEquals("Not eligible", p.parseClaimTargetResponse("""{"message":"Not eligible"}""", false, 409).error)
        assertFalse(p.parseClaimTargetResponse("<html>").success)
        assertTrue(p.parseClaimTargetResponse("""{"error":null,"amount":5}""").success)
        // The body's success:true wins over the false flag and the 202 status. The balance is read
        // from wallet as "1,000", and the error stays null.
        val paid = p.parseClaimTargetResponse("""{"success":true,"wallet":{"balance":"1,000"},"amount":25}""", false, 202)
        assertTrue(paid.success)
        assertEquals(1000.0, paid.newBalance!!, 0.0)
        assertEquals(25.0, paid.rewardAmount!!, 0.0)
        assertNull(paid.error)
    }

    @Test
    fun claimedHistoryIsFilteredByTheDhakaDay() {
        val now = 1704830400000L // 2024-01-10 02:00 in Dhaka
        fun item(id: String, at: String?) = ClaimedMissionItem(id, id, claimedAt = at)
        // "local" has no zone and is read as Dhaka time. 23:00Z on the 9th is 05:00 on the 10th in
        // Dhaka, so it counts as today. The +06:00 item ends one second before the 4th begins.
        val items = listOf(
            item("local", "2024-01-10T00:30:00"),
            item("utc", "2024-01-09T23:00:00Z"),
            item("sixDaysAgo", "2024-01-04 00:00:00"),
            item("older", "2024-01-03T23:59:59+06:00"),
            item("undated", null),
        )
        // The Bangla key keeps the same one-day window as today, and undated items always stay.
        // "7D" starts at Dhaka midnight six days back, keeping Jan 4 00:00 but not Jan 3 23:59:59.
        // "month" keeps every item here.
        assertEquals(listOf("local", "utc", "undated"), p.filterClaimedItems(items, "আজ", now).map { it.id })
        assertEquals(listOf("local", "utc", "sixDaysAgo", "undated"), p.filterClaimedItems(items, "7D", now).map { it.id })
        assertEquals(items, p.filterClaimedItems(items, "month", now))
    }

    @Test
    fun countdownsAmountsAndDatesAreFormattedInDhakaTime() {
        // 30 s before Dhaka midnight gives 30, while exactly midnight gives a full 86400, never 0.
        // Hours do not wrap at 24, as 90061 shows, and negatives show as zero.
        assertEquals(30L, p.secondsUntilDhakaMidnight(1704131970000L))
        assertEquals(86400L, p.secondsUntilDhakaMidnight(1704132000000L))
        assertEquals("25:01:01", p.formatCountdownHms(90061))
        assertEquals("00:00:00", p.formatCountdownHms(-5))
        // The amount drops its decimals when it rounds to a whole number and keeps two otherwise,
        // and NaN shows "0". 20:00Z becomes 02:00 AM the next Dhaka day. Unparseable text is
        // returned trimmed and null gives a dash.
        assertEquals("1,234", p.formatBdtAmount(1234.004))
        assertEquals("1,234.50", p.formatBdtAmount(1234.5))
        assertEquals("0", p.formatBdtAmount(Double.NaN))
        assertEquals("10 Jan 2024, 02:00 AM", p.formatDhakaDateTime("2024-01-09T20:00:00Z"))
        assertEquals("soon", p.formatDhakaDateTime(" soon "))
        assertEquals("—", p.formatDhakaDateTime(null))
    }
}
