/*
 * Runs the repository, the API client and the session manager against the test server, then checks
 * both the requests sent and what the session keeps afterwards. Several tests build a new
 * SessionManager to show that values were written to the store and are not only held in memory.
 * Error cases go through apiError, and its statusCode, errorMessage and errorCode are compared
 * with the server reply. The expiry tests cover silent relogin: after a 401, the app logs in again
 * with the saved password and retries the call with the new token and cookie, and if that login is
 * refused it reports the session as expired.
 */
package com.example.data

import com.example.body
import com.example.TestServer
import com.example.data.model.AccountEvent
import com.example.data.model.LoginRequest
import com.example.data.model.RegisterRequest
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.SessionManager
import com.example.util.SupportCatalog
import java.io.IOException
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in and out, the profile, and what the player's account carries. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : DataLayerTest() {

    /**
     * Login replies put the session cookie in Set-Cookie; tests read it back from the session and
     * from the Cookie header of later calls.
     */
    private fun answerLogin(json: String, cookie: String) = TestServer.on("POST", "/api/v1/auth/login") {
        TestServer.json(json).addHeader("Set-Cookie", "ps_player_session=$cookie; Path=/")
    }

    @Test
    fun loginKeepsTheSessionAndLaterCallsCarryIt() = runBlocking {
        answerLogin("""{"success":true,"data":{"user":$USER,"wallet":{"cashBalance":500.0},"token":"tok1"}}""", "c1")
        // Answered so that the follow-up call succeeds; the assertions look only at its headers.
        on("GET", "player/turnover") { """{"success":true,"data":{}}""" }

        assertEquals("tok1", repo.login(LoginRequest(username = "rahim", password = "secret1")).token)
        assertEquals("rahim", body(only("POST", "auth/login")).getString("username"))
        assertTrue(sm.isLoggedIn())
        // The cookie from Set-Cookie, the token from the body and the typed password are all kept.
        assertEquals("c1", sm.getSessionCookie())
        assertEquals("secret1", sm.getSavedPassword())

        repo.getTurnoverStatus()
        val next = only("GET", "player/turnover")
        // The bearer token and the x-user-id header both come from the stored session.
        assertEquals("Bearer tok1", next.getHeader("Authorization"))
        assertEquals("p1", next.getHeader("x-user-id"))
    }

    @Test
    fun offlineLoginReusesTheCachedSessionOfTheSameUserOnly() = runBlocking {
        signIn()
        // Dropping the connection at start turns login into a network failure.
        TestServer.on("POST", "/api/v1/auth/login") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }

        // The upper-case name still matches the cached user, but a different user gets statusCode
        // -1 instead of the cached session.
        val cached = repo.login(LoginRequest(username = "RAHIM", password = "secret1"))
        assertEquals("p1", cached.user?.id)
        assertEquals("tok1", cached.token)
        assertEquals(-1, apiError { repo.login(LoginRequest(username = "karim", password = "x")) }.statusCode)
    }

    @Test
    fun loginWhileSignedInElsewhereIsRefusedWithThatDevice() = runBlocking {
        // The 409 reply carries the active device's ip and last-active time, which must reach the
        // exception fields unchanged.
        on("POST", "auth/login", 409) {
            """{"success":false,"error":"Already signed in","errorCode":"ALREADY_LOGGED_IN",
               "activeDevice":{"ip":"10.1.2.3","lastActive":1700000000000}}"""
        }
        val e = apiError { repo.login(LoginRequest(username = "rahim", password = "secret1", forceLogout = false)) }
        assertEquals(409, e.statusCode)
        assertEquals("Already signed in", e.errorMessage)
        assertEquals("ALREADY_LOGGED_IN", e.errorCode)
        assertEquals("10.1.2.3", e.activeDeviceIp)
        assertEquals(1700000000000L, e.activeDeviceLastActive)
        // A refused login leaves no session stored.
        assertFalse(sm.isLoggedIn())
    }

    @Test
    fun registerSignsTheNewPlayerInUnderTheSessionCookie() = runBlocking {
        // The register reply has no token in its body, so the session cookie c2 is used as the
        // token.
        TestServer.on("POST", "/api/v1/auth/register") {
            TestServer.json("""{"success":true,"data":{"user":$USER,"wallet":{"cashBalance":0}}}""")
                .addHeader("Set-Cookie", "ps_player_session=c2; Path=/")
        }
        val result = repo.register(RegisterRequest("rahim", "secret1", phone = "01712345678"))

        assertEquals("c2", result.token)
        assertEquals("c2", sm.getToken())
        assertEquals("rahim", sm.getSavedUsername())
        assertEquals("01712345678", body(only("POST", "auth/register")).getString("phone"))
    }

    @Test
    fun profileAndLiveBalanceUpdateTheSession() = runBlocking {
        signIn()
        on("GET", "auth/player") { """{"success":true,"data":{"user":{"id":"p1","name":"Rahim Uddin"},"wallet":{"cashBalance":750}}}""" }
        // Routes match exact paths, so auth and auth/player are answered separately.
        on("GET", "auth") { """{"success":true,"data":[{"agent":{"id":"a1"},"wallet":{"cashBalance":900.5}}]}""" }

        assertEquals("Rahim Uddin", repo.fetchProfile().user?.name)
        assertEquals("Rahim Uddin", sm.userState.value?.name)
        assertEquals(750.0, sm.walletState.value!!.cashBalance, 0.0)
        // The live balance read from the array reply also replaces the 750 in walletState with
        // 900.5.
        assertEquals(900.5, repo.fetchLiveBalance("p1")!!, 0.0)
        assertEquals("p1", only("GET", "auth").requestUrl?.queryParameter("userId"))
        assertEquals(900.5, sm.walletState.value!!.cashBalance, 0.0)
    }

    @Test
    fun logoutEndsTheSessionButKeepsTheFavourites() = runBlocking {
        signIn()
        // A favourite is set before logout to show that logout keeps it.
        sm.toggleFavoriteGame("g1")
        on("DELETE", "auth/player") { """{"success":true}""" }

        repo.logout()
        only("DELETE", "auth/player")
        assertFalse(sm.isLoggedIn())
        assertNull(sm.getToken())
        assertNull(SessionManager(ctx).restoredUser())
        // New SessionManager instances read from the store, so the user is gone from storage while
        // the favourite is still there.
        assertEquals(setOf("g1"), SessionManager(ctx).favoriteGameIds.value)
    }

    @Test
    fun changePasswordSendsBothAndReportsARefusalInA2xxReply() = runBlocking {
        signIn()
        on("PATCH", "auth/player") { """{"success":true,"data":{"updatedAt":"2025-01-01"}}""" }
        repo.changePassword("old123", "new456")
        val sent = body(only("PATCH", "auth/player"))
        assertEquals("old123", sent.getString("currentPassword"))
        assertEquals("new456", sent.getString("newPassword"))

        // A 200 reply with success false must still raise an error that carries the message.
        on("PATCH", "auth/player") { """{"success":false,"message":"Current password is wrong"}""" }
        assertEquals("Current password is wrong", apiError { repo.changePassword("bad", "new456") }.errorMessage)
    }

    @Test
    fun theSessionSurvivesARestart() = runBlocking {
        signIn()
        // A new instance has no state in memory, so everything it returns came from the store.
        val restarted = SessionManager(ctx)
        assertTrue(restarted.isLoggedIn())
        assertEquals("tok1", restarted.getToken())
        assertEquals("rahim", restarted.restoredUser()?.username)
        assertEquals(500.0, restarted.restoredWallet()!!.cashBalance, 0.0)
    }

    @Test
    fun anExpiredSessionLogsInAgainSilentlyAndRetriesTheCall() = runBlocking {
        // The first login stores the password secret1; the second answer supplies tok2 and cookie
        // c9 for the silent relogin.
        answerLogin("""{"success":true,"data":{"user":$USER,"token":"tok1"}}""", "c1")
        repo.login(LoginRequest(username = "rahim", password = "secret1"))
        answerLogin("""{"success":true,"data":{"token":"tok2"}}""", "c9")
        // Only tok2 is accepted, so a successful result shows the retry used the new token.
        TestServer.on("GET", "/api/v1/player/turnover") {
            if (it.getHeader("Authorization") == "Bearer tok2") TestServer.json("""{"success":true,"data":{"ruleEnabled":true}}""")
            else TestServer.json("""{"error":"Session expired"}""", 401)
        }
        assertTrue(repo.getTurnoverStatus().ruleEnabled)
        assertEquals("secret1", body(TestServer.calls("POST", "/api/v1/auth/login").last()).getString("password"))
        // The retry also sends the new cookie c9 instead of c1.
        assertEquals("ps_player_session=c9", TestServer.calls("GET", "/api/v1/player/turnover").last().getHeader("Cookie"))
    }

    @Test
    fun aRetryLostAfterTheSilentLoginFailsAsANetworkError() = runBlocking {
        signIn()
        // Saved credentials are what make a 401 lead to a silent login.
        sm.saveCredentials("rahim", "secret1")
        answerLogin("""{"success":true,"data":{"token":"tok2"}}""", "c9")
        TestServer.on("GET", "/api/v1/player/turnover") {
            if (it.getHeader("Authorization") == "Bearer tok2") MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            else TestServer.json("""{"error":"Session expired"}""", 401)
        }
        // Calls the API directly rather than the repository, so the retry lost after the relogin
        // shows up as an IOException.
        val failure = runCatching { api.api.getTurnoverStatus(null) }.exceptionOrNull()
        assertTrue("$failure", failure is IOException)
    }

    @Test
    fun aRefusedSilentLoginReportsTheSessionExpired() = runBlocking {
        signIn()
        sm.saveCredentials("rahim", "old")
        on("POST", "auth/login", 401) { """{"error":"Password changed","errorCode":"BAD_CREDENTIALS"}""" }
        on("GET", "player/turnover", 401) { """{"error":"Session expired"}""" }

        // UNDISPATCHED starts collecting at once, so the expiry event sent during the failing call
        // is not missed.
        val expired = async(start = UNDISPATCHED) { api.authExpiredFlow.first() }
        assertEquals(401, apiError { repo.getTurnoverStatus() }.statusCode)
        // The event's reasonCode is the errorCode from the refused login reply.
        assertEquals("BAD_CREDENTIALS", withTimeout(5000) { expired.await() }.reasonCode)
    }

    @Test
    fun securityStatusAndThreeFactorSetup() = runBlocking {
        signIn()
        on("GET", "player/security") { """{"success":true,"data":{"threeFactorAuthEnabled":false,"maskedPhone":"017****678"}}""" }
        // Branches on the action field: SEND_OTP returns a 300 s expiry, verification succeeds
        // only for code 123456, and any other action gets a 400.
        TestServer.on("POST", "/api/v1/player/security") {
            val sent = body(it)
            when (sent.getString("action")) {
                "SEND_OTP" -> TestServer.json("""{"success":true,"expiresInSeconds":300}""")
                "VERIFY_AND_ENABLE_3FA" -> TestServer.json(
                    """{"success":${sent.getString("code") == "123456"},"data":{"threeFactorAuthEnabled":true}}"""
                )
                else -> TestServer.json("""{"success":false,"error":"Wrong password"}""", 400)
            }
        }
        assertEquals("017****678", repo.getSecurityStatus().maskedPhone)
        assertEquals(300, repo.sendSecurityOtp("+880 1712-345678").expiresInSeconds)
        // The code is typed in Bengali digits with a space, and the reply's success is true only
        // if it reaches the server as 123456.
        assertTrue(repo.verifyAndEnable3fa("01712345678", "১২৩ ৪৫৬").data!!.threeFactorAuthEnabled)
        // The first POST, the OTP request, sends "+880 1712-345678" reduced to 01712345678.
        assertEquals("01712345678", body(TestServer.calls("POST", "/api/v1/player/security").first()).getString("phone"))

        val e = apiError { repo.disable3fa("nope") }
        assertEquals(400, e.statusCode)
        assertEquals("Wrong password", e.errorMessage)
    }

    @Test
    fun savedCardsAreListedAddedAndARefusedDeleteReported() = runBlocking {
        signIn()
        on("GET", "player/cards") { """{"success":true,"data":[{"id":"c1","method":"bKash","accountNumber":"01712345678"}]}""" }
        on("POST", "player/cards") { """{"success":true,"message":"Card saved"}""" }
        on("DELETE", "player/cards") { """{"success":false,"error":"Card in use"}""" }

        assertEquals(listOf("c1"), repo.getSavedCards().map { it.id })
        // The number is reduced the same way and the label is trimmed, as the body checks below
        // show.
        assertEquals("Card saved", repo.addSavedCard("Nagad", "+880 1812-345678", " Main "))
        val added = body(only("POST", "player/cards"))
        assertEquals("01812345678", added.getString("accountNumber"))
        assertEquals("Main", added.getString("label"))
        // A DELETE answered with success false raises the error, and the card id goes in the query
        // string.
        assertEquals("Card in use", apiError { repo.deleteSavedCard("c1") }.errorMessage)
        assertEquals("c1", only("DELETE", "player/cards").requestUrl?.queryParameter("id"))
    }

    @Test
    fun supportThreadAndSendForAGuestAndForAPlayer() = runBlocking {
        on("GET", "player/support") { """{"success":true,"data":{"ticket":{"id":"t1"},"messages":[{"id":"m1","sender":"ADMIN","text":"Hello"}]}}""" }
        on("POST", "player/support") { """{"success":true,"data":{"autoReply":{"id":"m3","sender":"ADMIN","text":"We will reply soon"}}}""" }

        // Without a session, the support request names a guest by the stored id, a display name
        // derived from that id, and the normalised phone.
        sm.saveGuestSupportPhone("+880 1712-345678")
        assertEquals("Hello", repo.getSupportThread().messages.single().text)
        val guestId = sm.getOrCreateGuestSupportId()
        val asGuest = only("GET", "player/support").requestUrl!!
        assertEquals(guestId, asGuest.queryParameter("guestId"))
        assertEquals(SupportCatalog.guestDisplayName(guestId), asGuest.queryParameter("guestName"))
        assertEquals("01712345678", asGuest.queryParameter("guestPhone"))

        // Once signed in, the send carries the user id in both the header and the body, and no
        // guest id.
        signIn()
        assertEquals("We will reply soon", repo.sendSupportMessage("DEPOSIT", "Need help").autoReply?.text)
        val sent = only("POST", "player/support")
        assertEquals("p1", sent.getHeader("x-user-id"))
        assertEquals("p1", body(sent).getString("userId"))
        assertFalse(body(sent).has("guestId"))
    }

    @Test
    fun favouritesAreKeptLocallyAndSyncedWithTheServer() = runBlocking {
        signIn()
        // The remote list includes a blank id that is dropped; merging with the local g1 gives
        // both ids.
        on("GET", "player/favorites") { """{"success":true,"data":{"favoriteGameIds":["g2"," "]}}""" }
        on("POST", "player/favorites") { """{"success":true,"data":{"favoriteGameIds":["g1","g2"]}}""" }

        // Returns true when the id is added; the surrounding spaces are trimmed, so g1 is stored.
        assertTrue(sm.toggleFavoriteGame(" g1 "))
        assertEquals(setOf("g2"), repo.fetchRemoteFavorites())
        assertEquals(setOf("g1", "g2"), SessionManager(ctx).favoriteGameIds.value)

        repo.syncFavoriteGame("g1", true, sm.favoriteGameIds.value)
        val sent = body(only("POST", "player/favorites"))
        assertEquals("g1", sent.getString("gameId"))
        // The whole set of two ids is sent along with the one gameId that changed.
        assertEquals(2, sent.getJSONArray("favoriteGameIds").length())
        // A second toggle removes g1 and returns false.
        assertFalse(sm.toggleFavoriteGame("g1"))
    }

    @Test
    fun realtimeAccountEventsArriveFromTheEventStream() = runBlocking {
        signIn()
        TestServer.on("GET", "/api/v1/realtime/events") {
            // The stream opens with a comment line and splits the JSON over two data lines, which
            // are joined with a newline before decoding.
            MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(": ping\nevent: account\ndata: {\"type\":\"DEPOSIT_APPROVED\",\ndata: \"requestId\":\"r1\"}\n\n")
        }
        val service = RealtimeEventsService(sm, api.moshi)
        // Collection starts before the service does, so the first event cannot be emitted before
        // anyone is listening.
        val event = async(start = UNDISPATCHED) { service.events.first() }
        service.start()
        try {
            assertEquals(AccountEvent("DEPOSIT_APPROVED", requestId = "r1"), withTimeout(10_000) { event.await() })
        } finally {
            service.stop()
        }
        val call = TestServer.calls("GET", "/api/v1/realtime/events").first()
        assertEquals("Bearer tok1", call.getHeader("Authorization"))
        // The stream request carries the bearer token and portal=player.
        assertEquals("player", call.requestUrl?.queryParameter("portal"))
    }
}
