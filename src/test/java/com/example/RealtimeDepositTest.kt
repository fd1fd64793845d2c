/*
 * A signed-in player starts with a balance of 0, and the fake event stream sends one
 * deposit-approved event. The approved flag is flipped by that first stream request, so any later
 * balance fetch returns 500 and any later stream request gets a 404. The test waits for the toast
 * and for the view model's wallet to show 500.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in player's deposit is approved on the server: the event stream brings the toast and the new balance. */
@RunWith(RobolectricTestRunner::class)
class RealtimeDepositTest {
    /**
     * Set by the first event stream request and read by the balance handler, across server
     * threads.
     */
    private val approved = AtomicBoolean()

    @get:Rule(order = 0)
    val server = serverAnswers {
        answerConfig()
        // The session starts with a balance of 0, so a balance of 500 can only come from a fetch
        // after the approval.
        runBlocking { SessionManager(ApplicationProvider.getApplicationContext()).saveSession("tok1", Player("p1"), Wallet(cashBalance = 0.0)) }
        TestServer.on("GET", "/api/v1/auth/player") {
            // The balance reads 0 until the event stream has been served, then 500.
            TestServer.json("""{"success":true,"data":{"user":{"id":"p1"},"wallet":{"cashBalance":${if (approved.get()) 500 else 0}}}}""")
        }
        // One event, then the stream is gone (the service retries later).
        TestServer.on("GET", "/api/v1/realtime/events") {
            // The first request finds the flag false, sets it and gets the single event; every
            // later request gets a 404.
            if (approved.getAndSet(true)) MockResponse().setResponseCode(404)
            else MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("data: {\"type\":\"REQUEST_APPROVED\",\"requestType\":\"DEPOSIT\",\"amount\":500}\n\n")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anApprovedDepositUpdatesTheBalanceAndShowsItsToast() {
        // The approval event brings the toast.
        compose.waitForText("Your request was approved!")
        // The balance rises to 500 once the app fetches the wallet again after the event.
        compose.waitUntil(10_000) { compose.activity.viewModel.wallet.value?.cashBalance == 500.0 }
    }
}
