/*
 * Tests the repository's catalogue, launch, sportsbook and rewards calls against a scripted local
 * server. Each test registers canned JSON replies with on(), calls the repository, and then checks
 * two things: the parsed result, and the recorded requests through only() or TestServer.calls().
 * Those request checks cover query parameters, JSON bodies, call counts and the order of retries.
 * Calls that send the player id or language need signIn() and the session settings to come first.
 * Registering the same path again replaces the earlier reply, and the claim test relies on this to
 * switch to an error.
 */
package com.example.data

import com.example.body
import com.example.TestServer
import com.example.data.model.Vendor
import com.example.data.preview.PreviewData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App config, the casino and sportsbook catalogues, game launches and the rewards targets. */
@RunWith(RobolectricTestRunner::class)
class CatalogJobsTest : DataLayerTest() {

    /**
     * Minimal game JSON shared by the casino tests; it is spliced into list bodies, so putting an
     * empty string in its place yields an empty game list.
     */
    private val game = """{"id":"g1","title":"Super Ace","provider":"JILI","imageUrl":"/i/g1.png"}"""

    @Test
    fun appConfigAndVersionComeFromTheServerElsePreviewAndNothing() = runBlocking {
        on("GET", "mobile/config") { """{"success":true,"data":{"brand":{"name":"WinBate"},"maintenance":{}}}""" }
        on("GET", "app/version") { """{"success":true,"data":{"version":"3.2.0","buildNumber":320,"forceUpdate":true}}""" }
        assertEquals("WinBate", repo.getAppConfig().brand?.name)
        // isLiveApi() turns true once the config has come from the server rather than from the
        // preview fallback.
        assertTrue(repo.isLiveApi())
        val version = repo.getAppVersion()!!
        assertEquals(320, version.buildNumber)
        assertTrue(version.forceUpdate)

        // With no replies registered, the config call hands back the preview default object
        // itself, which assertSame checks by identity, and the version lookup gives null instead
        // of throwing.
        TestServer.reset()
        assertSame(PreviewData.defaultConfig, repo.getAppConfig())
        assertFalse(repo.isLiveApi())
        assertNull(repo.getAppVersion())
    }

    @Test
    fun casinoHomeFallsBackToTheOtherProviderWhenTheFirstHasNoGames() = runBlocking {
        on("GET", "casino/home") {
            // Only the second provider gets a game; any other provider sees an empty slots list,
            // which forces the fallback.
            val games = if (it.requestUrl?.queryParameter("provider") == "PG") game else ""
            """{"success":true,"data":{"sections":{"slots":[$games]}}}"""
        }
        // The first provider is passed padded with spaces; the recorded calls show it sent trimmed
        // but with its case kept, followed by a second call with the other provider.
        val home = repo.getCasinoHome(" jili ", "PG")!!
        assertEquals(listOf("g1"), home.sections["slots"]!!.games.map { it.id })
        assertEquals(listOf("jili", "PG"), TestServer.calls("GET", "/api/v1/casino/home").map { it.requestUrl?.queryParameter("provider") })
    }

    @Test
    fun lobbyRetriesAnEmptyProviderAsAVendorCode() = runBlocking {
        // A game comes back only when the vendor parameter matches, so the first query by provider
        // is empty and the repository must repeat it by vendor.
        on("GET", "casino") {
            """{"count":0,"data":[${if (it.requestUrl?.queryParameter("vendor") == "JILI") game else ""}]}"""
        }
        assertEquals(listOf("g1"), repo.getCasinoLobby("Slots", "JILI", null).resolvedGames.map { it.id })
        // Destructuring takes the first two recorded calls: the provider query, then the vendor
        // retry.
        val (byProvider, byVendor) = TestServer.calls("GET", "/api/v1/casino").map { it.requestUrl!! }
        assertEquals("Slots", byProvider.queryParameter("category"))
        assertEquals("mobile", byProvider.queryParameter("client"))
        assertEquals("JILI", byProvider.queryParameter("provider"))
        // The retry drops the provider parameter instead of sending both.
        assertNull(byVendor.queryParameter("provider"))
    }

    @Test
    fun vendorsAndSearch() = runBlocking {
        // The second vendor is marked inactive and carries no gameCount.
        on("GET", "casino/vendors") { """{"vendors":[{"code":"JILI","name":"Jili","gameCount":120},{"code":"PG","name":"PG Soft","active":false}]}""" }
        on("GET", "casino/search") { """{"data":[$game]}""" }

        // Both the active list and the plain Vendor list leave out the inactive vendor.
        assertEquals(120, repo.getActiveCasinoVendors().single().gameCount)
        assertEquals(listOf(Vendor("JILI", "Jili")), repo.getCasinoVendors())
        assertEquals(listOf("Super Ace"), repo.searchCasinoGames(" ace ").map { it.title })
        // A blank query returns empty without a request, since only() below still finds a single
        // search call, sent with the trimmed text.
        assertTrue(repo.searchCasinoGames("  ").isEmpty())
        assertEquals("ace", only("GET", "casino/search").requestUrl?.queryParameter("q"))
    }

    @Test
    fun launchRetriesOnceWithTheOtherVendor() = runBlocking {
        signIn()
        sm.setLanguage("bn")
        on("POST", "casino/launch") {
            // Only the upper-case vendor code succeeds, so the first attempt fails with an
            // unknown-vendor error and the retry has to carry that code.
            if (body(it).getString("vendorCode") == "JILI") """{"success":true,"data":{"gameUrl":"/play/g1"}}"""
            else """{"success":false,"error":"Unknown vendor"}"""
        }
        // The relative gameUrl comes back resolved against the games host.
        assertEquals("https://games.example/play/g1", repo.launchCasinoGame("g1", "jl", "sa1", "JILI", "Super Ace"))
        // The first attempt sends the third argument as gameCode, and the retry sends the game id
        // instead; both carry the session player and language.
        val (first, retry) = TestServer.calls("POST", "/api/v1/casino/launch").map(::body)
        assertEquals("sa1", first.getString("gameCode"))
        assertEquals("p1", first.getString("userId"))
        assertEquals("bn", first.getString("lang"))
        assertEquals("g1", retry.getString("gameCode"))
    }

    @Test
    fun launchRefusedForAuthorisationIsNotRetried() = runBlocking<Unit> {
        // A 403 surfaces as an ApiException with the server's status and message, and only()
        // asserts a single launch request, so an authorisation refusal gets no vendor retry.
        on("POST", "casino/launch", 403) { """{"success":false,"error":"Account locked"}""" }
        val e = apiError { repo.launchCasinoGame("g1", "jl", "sa1", "JILI", "Super Ace") }
        assertEquals(403, e.statusCode)
        assertEquals("Account locked", e.errorMessage)
        only("POST", "casino/launch")
    }

    @Test
    fun sportsbookProvidersAndTheirLaunch() = runBlocking<Unit> {
        signIn()
        // The first provider carries vendorCode and gameUid; the second has neither.
        on("GET", "sportsbook/providers") {
            """{"providers":[{"id":"nexx1","name":"Nexx Sports","vendorCode":"NEXX","gameUid":"sb-1"},{"id":"altenar","name":"Altenar"}]}"""
        }
        on("POST", "casino/launch") { """{"success":true,"launchUrl":"https://sb.example/play"}""" }
        val (nexx, altenar) = repo.getSportsbookProviders()

        assertEquals("https://sb.example/play", repo.launchSportsbookProvider(nexx))
        val sent = body(only("POST", "casino/launch"))
        // gameId is built from the provider name lower-cased with underscores, then the vendor
        // code and id.
        assertEquals("nexx_sports_nexx1", sent.getString("gameId"))
        assertEquals("sb-1", sent.getString("gameCode"))
        assertEquals("p1", sent.getString("userId"))
        // Launching the second provider sends no request, because only() still finds one launch;
        // its URL embeds the player id as a query parameter, and launchSportsbook() yields that
        // same URL.
        val altenarUrl = repo.launchSportsbookProvider(altenar)
        assertTrue(altenarUrl, altenarUrl.contains("?userId=p1&"))
        assertEquals(altenarUrl, repo.launchSportsbook())
        only("POST", "casino/launch")
    }

    @Test
    fun sportsbookDataAndQuickBet() = runBlocking {
        signIn()
        on("GET", "sportsbook") { """{"success":true,"data":{"events":[{"id":"e1","homeTeam":"Dhaka","awayTeam":"Sylhet"}],"recentBets":[]}}""" }
        on("POST", "sportsbook") { """{"success":true,"data":{"bet":{"id":"b1","eventId":"e1","stake":100},"updatedWallet":{"cashBalance":400}}}""" }

        assertEquals("Dhaka", repo.getSportsbookData().events!!.single().homeTeam)
        assertEquals("b1", repo.placeQuickBet("e1", "HOME", 100.0, 1.8).bet?.id)
        val sent = body(only("POST", "sportsbook"))
        assertEquals("HOME", sent.getString("selection"))
        assertEquals(1.8, sent.getDouble("odds"), 0.0)
        // The updatedWallet from the bet reply is written into the session's wallet state.
        assertEquals(400.0, sm.walletState.value!!.cashBalance, 0.0)
    }

    @Test
    fun playerTargetsAndClaim() = runBlocking {
        signIn()
        on("GET", "player/targets") {
            """{"success":true,"data":{"dailyTargets":{"running":[{"id":"m1","title":"Bet 1000","targetAmount":1000,"currentAmount":1000,"rewardAmount":50}]}}}"""
        }
        on("POST", "player/targets/claim") { """{"success":true,"data":{"newBalance":550.0,"rewardAmount":50}}""" }

        val targets = repo.getPlayerTargets("today")
        // The mission's current amount equals its target, which makes it claimable and counts it
        // in ready.missions.
        assertTrue(targets.dailyTargets.running.single().isClaimable)
        assertEquals(1, targets.ready.missions)
        assertEquals("today", only("GET", "player/targets").requestUrl?.queryParameter("quickFilter"))
        assertEquals(50.0, repo.claimMissionTarget("m1").rewardAmount!!, 0.0)
        assertEquals("m1", body(only("POST", "player/targets/claim")).getString("targetId"))
        // The claim's newBalance replaces the cash of 500 that signIn stored.
        assertEquals(550.0, sm.walletState.value!!.cashBalance, 0.0)

        // Re-registering the path replaces the earlier reply, so the second claim gets the 400
        // error and its message.
        on("POST", "player/targets/claim", 400) { """{"success":false,"error":"Already claimed"}""" }
        assertEquals("Already claimed", apiError { repo.claimMissionTarget("m1") }.errorMessage)
    }
}
