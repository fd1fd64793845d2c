/*
 * Exercises the Sports tab of MainActivity against the test server for a player who is already
 * signed in. The player's wallet balance and bet list live in this test's own fields, and the
 * route lambdas read them at reply time. A placed bet lowers the balance and appends to the list,
 * so later GETs of the player and the sportsbook reflect it. The outer rule also stores an
 * accepted age gate and a session before the activity starts. Most tests reach the bet slip
 * through openSlip, then check the sent payload, the deposit offer for an oversized stake, or how
 * the stake field is read.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import com.example.ui.screens.SubScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A single event; its home odds of 1.85 give the slip button's label and the expected payout.
 */
private const val EVENT = """{"id":"evt_1","homeTeam":"Dhaka","awayTeam":"Sylhet","odds":{"homeWin":1.85,"awayWin":2.05}}"""

/** The Sports tab against the test server: a signed-in player with ৳500 who has placed no bet yet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the half-open bet slip shows its button
class SportsTest {
    /**
     * The POST handler changes this value, and the wallet lambda reads it on each reply.
     */
    private var balance = 500.0
    /**
     * Holds raw JSON objects; interpolating the list uses its toString, which gives a JSON array
     * such as [] or [{...}, {...}].
     */
    private val bets = mutableListOf<String>()

    @get:Rule(order = 0)
    val server = serverAnswers {
        answerConfig()
        // A lambda rather than a string, so the balance is read when the reply is built: 500
        // before any bet and 400 after a stake of 100.
        val wallet = { """{"cashBalance":$balance}""" }
        TestServer.on("GET", "/api/v1/auth/player") { TestServer.json("""{"success":true,"data":{"user":{"id":"p1","username":"rahim"},"wallet":${wallet()}}}""") }
        TestServer.on("GET", "/api/v1/sportsbook") { TestServer.json("""{"success":true,"data":{"events":[$EVENT],"recentBets":$bets}}""") }
        // Debits the stake and records the bet, so both the wallet and My Bets change after one
        // submit.
        TestServer.on("POST", "/api/v1/sportsbook") {
            val b = JSONObject(it.body.clone().readUtf8())
            balance -= b.getDouble("stake")
            val bet = """{"id":"bet_1","matchName":"Dhaka vs Sylhet","selection":"${b.getString("selection")}","stake":${b.getDouble("stake")}}"""
            bets += bet
            TestServer.json("""{"success":true,"data":{"bet":$bet,"updatedWallet":${wallet()}}}""")
        }
        TestServer.on("GET", "/api/v1/sportsbook/providers") { TestServer.json("""{"providers":[{"id":"sb","name":"Main Sports","vendorCode":"NEXX"}]}""") }
        TestServer.on("POST", "/api/v1/casino/launch") { TestServer.json("""{"success":true,"launchUrl":"${TestServer.origin}/sportsbook/play?t=1"}""") }
        // This runs inside serverAnswers after the store has been cleared, so the saved session
        // and gate flag are still present when the activity starts.
        runBlocking {
            val sm = SessionManager(ApplicationProvider.getApplicationContext())
            sm.setAgeGateAccepted(true)
            sm.saveSession("tok1", Player("p1", username = "rahim"), Wallet(cashBalance = 500.0))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Selects the tab, taps the home-win button whose label joins the selection 1 with the odds
     * 1.85, and waits for the slip to open.
     */
    private fun openSlip() {
        compose.waitForText("Sports")
        compose.onNode(hasText("Sports") and isSelectable()).performClick()
        compose.waitForText("1  1.85")
        compose.onNodeWithText("1  1.85").performClick()
        compose.waitForText("Quick Bet Slip")
    }

    @Test
    fun opensTheDefaultSportsbookThenTheChosenProviderInTheWebView() {
        compose.waitForText("Sports")
        compose.onNode(hasText("Sports") and isSelectable()).performClick()
        compose.onNodeWithText("Open Sportsbook").performClick()
        // The default sportsbook URL is the BuildConfig launch URL with userId=p1 first in the
        // query; only this prefix is compared because more parameters follow the ampersand.
        compose.waitUntil(10_000) { loadedUrl()?.startsWith(BuildConfig.SPORTSBOOK_LAUNCH_URL + "?userId=p1&") == true }
        compose.waitForText("Main Sports")
        compose.onNodeWithText("Main Sports").performClick()
        // Picking a provider posts to casino/launch, and the WebView then loads the launchUrl that
        // the server returned.
        compose.waitUntil(10_000) { loadedUrl() == "${TestServer.origin}/sportsbook/play?t=1" }
    }

    @Test
    fun aQuickBetDebitsTheWalletAndShowsInMyBets() {
        openSlip()
        compose.onNodeWithTag("place_bet_submit").performClick()
        // The stake sent is 100, so 500 minus 100 leaves 400 once updatedWallet is applied.
        compose.waitUntil(10_000) { compose.activity.viewModel.wallet.value?.cashBalance == 400.0 }
        // single() also fails unless exactly one bet request was sent; clone() reads the body
        // without draining the recorded buffer.
        val sent = JSONObject(TestServer.calls("POST", "/api/v1/sportsbook").single().body.clone().readUtf8())
        assertEquals(listOf("evt_1", "HOME", 100.0, 1.85), listOf(sent["eventId"], sent["selection"], sent["stake"], sent["odds"]))
        compose.onNodeWithText("My Bets").performClick()
        compose.waitForText("Dhaka vs Sylhet")
    }

    @Test
    fun aStakeAboveTheBalanceOffersTheDepositInsteadOfBetting() {
        openSlip()
        // 600 is more than the balance of 500, so submitting must offer a deposit instead.
        compose.onNode(hasSetTextAction()).performTextReplacement("600")
        compose.onNodeWithTag("place_bet_submit").performClick()
        compose.waitForText("Go to Wallet & Deposit")
        compose.onNodeWithText("Go to Wallet & Deposit").performClick()
        compose.waitUntil { subScreen() == SubScreen.FULL_DEPOSIT }
        // No POST at all shows that the balance check is made on the device.
        assertTrue(TestServer.calls("POST", "/api/v1/sportsbook").isEmpty())
    }

    @Test
    fun theStakeKeepsDigitsNeedsTenAndPaysStakeTimesOdds() {
        openSlip()
        val stake = compose.onNode(hasSetTextAction())
        // 9.5 is below the minimum stake of ten, so the button stays disabled.
        stake.performTextReplacement("9.5")
        compose.onNodeWithTag("place_bet_submit").assertIsNotEnabled()
        // Text with two decimal points is not accepted as a stake.
        stake.performTextReplacement("1.2.3")
        compose.onNodeWithTag("place_bet_submit").assertIsNotEnabled()
        stake.performTextReplacement("2,50")
        compose.onNodeWithTag("place_bet_submit").assertIsEnabled()
        // The payout shown is 250 times 1.85, which is 462.50, so "2,50" was read as 250.
        compose.onNodeWithText("৳ 462.50").assertExists()
    }

    /** The URL last loaded by the sportsbook's WebView. */
    private fun loadedUrl(): String? = webViews(compose.activity.window.decorView).firstOrNull()?.let { shadowOf(it).lastLoadedUrl }

    /**
     * Reads the activity's private subScreen state by reflection, the only way the test can see
     * which sub screen is open.
     */
    private fun subScreen(): SubScreen = MainActivity::class.java.getDeclaredField("subScreen")
        .apply { isAccessible = true }.get(compose.activity).let { (it as MutableState<*>).value as SubScreen }
}
