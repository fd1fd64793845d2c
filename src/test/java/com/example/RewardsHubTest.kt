/*
 * Drives the missions hub for player p1: loading its three tabs, the claimed-list filter, a claim
 * and the start-up rewards modal. startLoggedIn and openFromMenu are shared helpers that other
 * test files also call. The fake targets always return the same lists, with one claimable mission
 * worth 50, so the claim and the modal both credit it and the balance becomes 550.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app with player p1 (৳500) logged in. */
fun startLoggedIn() = runBlocking {
    // runBlocking finishes saving the session before the rule goes on, so the activity starts
    // signed in.
    SessionManager(ApplicationProvider.getApplicationContext())
        .saveSession("tok", Player(id = "p1", username = "rahim"), Wallet(cashBalance = 500.0))
}

/** Opens the menu from the bottom bar and taps the entry tagged [tag]. */
fun ComposeTestRule.openFromMenu(tag: String) {
    // Waiting for the Menu entry means the bottom bar is up before the click.
    waitForText("Menu")
    onNodeWithText("Menu").performClick()
    onNodeWithTag(tag).performClick()
}

/** The missions hub, a claim, and the engagement modal over the tabs, for a logged-in player. */
@RunWith(RobolectricTestRunner::class)
class RewardsHubTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @get:Rule(order = 0)
    val server = serverAnswers {
        answerConfig()
        startLoggedIn()
        // Read once when the answers are set up; "Morning bet" is claimed now and "Old wager" ten
        // days before.
        val now = System.currentTimeMillis()
        // The answer ignores its query, so narrowing the claimed list to today is done by the app
        // from claimedAt.
        TestServer.on("GET", "/api/v1/player/targets") {
            // m1 has reached its target (1000 of 1000), so it can be claimed for 50.
            TestServer.json("""{"success":true,"data":{"dailyTargets":{"countdownSeconds":3600,
                "running":[{"id":"m1","title":"Bet 1,000 today","targetAmount":1000,"currentAmount":1000,"rewardAmount":50}],
                "upcoming":[{"id":"m2","title":"Deposit 500 tomorrow","targetAmount":500,"rewardAmount":30}],
                "claimed":[{"id":"c1","title":"Morning bet","amount":10,"claimedAt":"$now"},
                           {"id":"c2","title":"Old wager","amount":20,"claimedAt":"${now - 10 * day}"}]}}}""")
        }
        TestServer.on("POST", "/api/v1/player/targets/claim") {
            // The claim always answers for m1, with a new balance of 550.
            TestServer.json("""{"success":true,"data":{"targetId":"m1","rewardAmount":50,"newBalance":550}}""")
        }
        TestServer.on("GET", "/api/v1/auth/player") {
            // The balance fetch after a claim also returns 550.
            TestServer.json("""{"success":true,"data":{"user":{"id":"p1","username":"rahim"},"wallet":{"cashBalance":550}}}""")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun claims() = TestServer.calls("POST", "/api/v1/player/targets/claim")

    @Test
    fun loadsTheMissionsSwitchesTabsAndFiltersTheClaimed() {
        compose.openFromMenu("menu_missions")
        compose.waitForText("Bet 1,000 today")
        compose.onNodeWithTag("missions_tab_upcoming").performClick()
        compose.waitForText("Deposit 500 tomorrow")
        compose.onNodeWithTag("missions_tab_claimed").performClick()
        compose.waitForText("Old wager")
        compose.onNodeWithTag("claimed_filter_today").performClick()
        compose.waitUntil {
            // The filter is sent as quickFilter=today before the list is checked.
            TestServer.calls("GET", "/api/v1/player/targets").any { it.requestUrl?.queryParameter("quickFilter") == "today" }
        }
        compose.onNodeWithText("Morning bet").assertExists()
        // "Old wager", ten days old, drops out under the today filter.
        compose.onNodeWithText("Old wager").assertDoesNotExist()
    }

    @Test
    fun claimingATargetShowsTheRewardAndTheNewBalance() {
        compose.openFromMenu("menu_missions")
        compose.waitForText("Bet 1,000 today")
        compose.onNodeWithTag("mission_claim_m1").performClick()
        // The reward popup shows the new balance of 550 from the claim's answer.
        compose.waitForText("নতুন ব্যালেন্স: ৳550 BDT")
        // The claim was sent for m1.
        assertEquals("m1", JSONObject(claims().single().body.readUtf8()).getString("targetId"))
        compose.onNodeWithTag("claim_popup_dismiss_button").performClick()
        // After the popup closes, the wallet line shows 550.
        compose.waitForText("ওয়ালেট: ৳550 BDT")
    }

    @Test
    fun theRewardModalClaimsAndOpensTheMissions() {
        compose.waitForText("Menu")
        // The start-up modal comes 1.8 s after the tabs show and the targets are in.
        compose.waitUntil(10_000) {
            // Each poll advances the main looper by 500 ms, so the modal's delay runs out during
            // the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.activity.viewModel.engagementModal.value != null
        }
        // The 50 comes from m1's unclaimed reward.
        compose.waitForText("৳50 in rewards is still unclaimed!")
        compose.onNodeWithText("Claim now").performClick()
        compose.waitForText("অভিনন্দন! পুরস্কার সংগৃহীত \uD83C\uDF89")
        // After the claim, the missions screen is open.
        compose.onNodeWithText("মিশন ও টার্গেট").assertExists()
        // The modal's claim made exactly one claim request.
        assertEquals(1, claims().size)
    }
}
