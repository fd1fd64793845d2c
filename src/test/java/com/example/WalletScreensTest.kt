/*
 * Opens MainActivity straight onto a wallet screen through the push extra, then drives deposits,
 * withdrawals and the ledger against the test server. The outer rule saves a logged-in player with
 * a phone number and 1000 in cash, accepts the age gate, and answers the payment channels and
 * saved cards. Each test adds the routes its own screen needs. createEmptyComposeRule lets every
 * test launch its own scenario from an intent. After the scenario closes, the test checks the JSON
 * the app sent.
 */
package com.example

import android.content.Intent
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import com.example.push.PushNotifier
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The wallet's jobs as a logged-in player does them, through MainActivity against [TestServer]. */
@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {
    /**
     * This runs after the session store is cleared, so the saved session and gate flag are what
     * the activity finds when it starts.
     */
    @get:Rule(order = 0)
    val server = serverAnswers {
        answerConfig()
        runBlocking {
            val sm = SessionManager(ApplicationProvider.getApplicationContext())
            sm.saveSession("tok1", Player("p1", username = "rahim", name = "Rahim", phone = "01712345678"), Wallet(cashBalance = 1000.0))
            sm.setAgeGateAccepted(true)
        }
        // A single channel with a range of 200 to 25000, so the 500 deposit falls inside it.
        answer("GET", "payment-channels") {
            """[{"id":"ch1","method":"bKash","type":"SEND_MONEY","accountNumber":"01700000000","minAmount":200,"maxAmount":25000}]"""
        }
        answer("GET", "player/cards") { "[]" }
    }

    /**
     * This rule launches no activity itself; it works with whichever activity open() starts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Wraps the data in a success envelope under /api/v1; data is a lambda, so each reply reflects
     * state at the moment of the request.
     */
    private fun answer(method: String, path: String, data: () -> String) =
        TestServer.on(method, "/api/v1/$path") { TestServer.json("""{"success":true,"data":${data()}}""") }

    /**
     * single() fails the test unless exactly one such request was made.
     */
    private fun sent(method: String, path: String) = JSONObject(TestServer.calls(method, "/api/v1/$path").single().body.clone().readUtf8())

    /** Opens [screen] as a push notification naming it does. */
    private fun open(screen: String): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(PushNotifier.EXTRA_SCREEN, screen)
    )

    @Test
    fun aManualDepositRequestShowsPendingInTheRequests() {
        // Holds each request the server has accepted, so the later GET of player/request lists the
        // new one.
        val requests = CopyOnWriteArrayList<String>()
        TestServer.on("POST", "/api/v1/player/request") {
            val b = JSONObject(it.body.clone().readUtf8())
            // The reply echoes the reference as it was sent; the later check looks for it in upper
            // case and matches a substring.
            requests += """{"id":"r1","type":"DEPOSIT","amount":${b.getDouble("amount")},"paymentMethod":"bKash","transactionRef":"${b.getString("transactionRef")}","status":"PENDING"}"""
            TestServer.json("""{"success":true,"data":${requests.last()}}""")
        }
        // Renders the stored requests as a JSON array, which stays [] until the POST arrives.
        answer("GET", "player/request") { requests.joinToString(",", "[", "]") }
        open("FULL_DEPOSIT").use {
            compose.waitForText("Agent")
            compose.onNodeWithText("Agent").performClick()
            compose.waitForText("bKash")
            compose.onNodeWithText("bKash").performClick()
            compose.onNodeWithTag("deposit_amount_input").performTextInput("500")
            compose.onNodeWithTag("deposit_sender_input").performTextInput("01812345678")
            compose.onNodeWithTag("deposit_trx_input").performTextInput("8n4k2j9x")
            compose.onNodeWithTag("deposit_submit_button").performScrollTo().performClick()
            compose.waitForText("View requests")
            compose.onNodeWithText("View requests").performClick()
            compose.waitForText("PENDING")
            compose.waitForText("8N4K2J9X", substring = true)
        }
        val body = sent("POST", "player/request")
        // The sender number typed into the form goes out as accountDetails, while depositToAccount
        // is the chosen channel's accountNumber.
        assertEquals("01812345678", body.getString("accountDetails"))
        assertEquals("01700000000", body.getString("depositToAccount"))
    }

    @Test
    fun aGatewayDepositIsDoneAtItsReturnUrl() {
        TestServer.on("POST", "/api/v1/payment/deposit") {
            TestServer.json("""{"success":true,"redirectUrl":"${TestServer.origin}/pay/TRX1","trxId":"TRX1"}""")
        }
        open("WALLET").use { scenario ->
            compose.waitForText("Pay now")
            compose.onNodeWithTag("deposit_amount_input").performTextInput("500")
            // The bonus adds 10 percent: 500 plus 50 gives the total of 550.00 checked next.
            compose.onNodeWithText("10% Unlimited Bonus", substring = true).performScrollTo().performClick()
            compose.waitForText("Total ৳ 550.00", substring = true)
            compose.onNodeWithText("Pay now").performScrollTo().performClick()
            compose.waitForText("Secure ChaopaoPay Checkout")
            // The payment page redirects to the return URL; the WebView reports it to its client.
            scenario.onActivity {
                // The return URL carries deposit=success and the trxId, and passing it to
                // onPageStarted is how the client learns the payment is over.
                val web = webViews(it.window.decorView).first()
                web.webViewClient.onPageStarted(web, "${TestServer.origin}/pay/TRX1/done?deposit=success&trxId=TRX1", null)
            }
            // Runs the main-looper work the client posted, so the completion message can appear.
            ShadowLooper.idleMainLooper()
            compose.waitForText("Deposit complete! Updating your wallet balance...")
            // Once the deposit completes, the checkout page is closed and the wallet view is back.
            compose.onNodeWithText("Secure ChaopaoPay Checkout").assertDoesNotExist()
            compose.onNodeWithText("Cash balance").assertExists()
        }
        val body = sent("POST", "payment/deposit")
        // The method is sent in lower case, and the chosen bonus is sent by its offer id.
        assertEquals("bkash", body.getString("method"))
        assertEquals("DAILY_10", body.getString("bonusOfferId"))
    }

    @Test
    fun aWithdrawalIsStoppedByTheTurnoverLockWhileTurnoverIsOwed() {
        answer("GET", "player/turnover") {
            """{"ruleEnabled":true,"requiredTurnover":1000,"achievedTurnover":250,"remainingTurnover":750,"progressPercent":25,"isUnlocked":false}"""
        }
        open("FULL_WITHDRAW").use {
            // 750 remains because requiredTurnover is 1000 and 250 has been achieved; while
            // isUnlocked is false there is no submit button.
            compose.waitForText("Remaining: ৳ 750.00")
            compose.onNodeWithText("Submit Withdrawal").assertDoesNotExist()
        }
    }

    @Test
    fun aTurnoverRuleThatIsOffLocksNothing() {
        // remainingTurnover and isUnlocked still describe a lock, but with ruleEnabled false the
        // withdrawal must go through anyway.
        answer("GET", "player/turnover") { """{"ruleEnabled":false,"remainingTurnover":750,"isUnlocked":false}""" }
        TestServer.on("POST", "/api/v1/player/request") { TestServer.json("""{"success":true,"data":{"id":"w1","type":"WITHDRAWAL","amount":300}}""") }
        // Waiting for turnoverStatus to load means the form is used only after the lock decision
        // is known.
        open("FULL_WITHDRAW").use { scenario ->
            compose.waitUntil(10_000) { var loaded = false; scenario.onActivity { loaded = it.viewModel.turnoverStatus.value != null }; loaded }
            compose.onNodeWithTag("withdraw_amount_input").performTextInput("300")
            compose.onNodeWithTag("withdraw_submit_button").performScrollTo().performClick()
            compose.waitForText("Withdrawal Request Sent!")
        }
        // Only an amount was typed, so the accountDetails sent is the phone saved with the
        // session.
        assertEquals("01712345678", sent("POST", "player/request").getString("accountDetails"))
    }

    @Test
    fun theLedgerShowsWhatABalanceChangeWrote() {
        // Starts with one deposit credited to p1; the reply reverses the list, so the newest entry
        // comes first.
        val entries = CopyOnWriteArrayList(listOf("""{"id":"l1","amount":500,"transferType":"CASH_DEPOSIT","creditAccountId":"p1","reason":"Deposit via bKash"}"""))
        var cash = 1000.0
        answer("GET", "ledger") { """{"entries":${entries.reversed().joinToString(",", "[", "]")}}""" }
        answer("GET", "auth/player") { """{"user":{"id":"p1","username":"rahim"},"wallet":{"cashBalance":$cash}}""" }
        open("LEDGER_HISTORY").use { scenario ->
            compose.waitForText("Deposit via bKash")
            // The server's data changes here, but the screen only shows it after the refresh
            // below.
            entries += """{"id":"l2","amount":200,"transferType":"BET_DEBIT","debitAccountId":"p1","reason":"Bet on Dhaka v Comilla"}"""
            cash = 800.0
            // refreshBalance makes the app fetch again, after which the new debit entry must
            // appear.
            scenario.onActivity { it.viewModel.refreshBalance() }
            compose.waitForText("Bet on Dhaka v Comilla")
            // A debit from p1 is shown with a minus sign and two decimals.
            compose.onNodeWithText("−৳ 200.00").assertExists()
        }
    }
}
