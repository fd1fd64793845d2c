/*
 * Fakes the casino endpoints and drives MainActivity under Robolectric through the casino as a
 * guest and as a signed-in player. answerCasino registers the handlers, and each test class
 * installs them through its order-0 rule, so they are in place before the order-1 compose rule
 * launches the activity. The extension helpers wait for a text or tag, open a tab or the lobby,
 * and check for nodes; the tests chain them, then click and assert on the view model's state and
 * on the requests the fake server recorded. In the player class the balance handler reads the
 * recorded launch calls, so it answers 500 before a game launch and 750 after.
 */
package com.example

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Three games of three providers, as the casino endpoints answer them, filtered by their query. */
fun answerCasino() {
    // The config answer comes first, so the app's start-up config request is also answered.
    answerConfig()
    // Each game is (id, title, provider to category); the provider code also serves as its
    // vendorCode.
    val games = listOf(
        Triple("jili_super_ace", "Super Ace", "JILI" to "slots"),
        Triple("pg_paper_lantern", "Paper Lantern", "PG" to "slots"),
        Triple("spribe_aviator", "Aviator", "SPRIBE" to "crash"),
    )
    // Builds a JSON array from games. For example ("pg_paper_lantern", "Paper Lantern", "PG" to
    // "slots") becomes an object with provider and vendorCode "PG", category "slots" and imageUrl
    // "/img/pg_paper_lantern.png".
    fun json(list: List<Triple<String, String, Pair<String, String>>>) = list.joinToString(",", "[", "]") { (id, title, vc) ->
        """{"id":"$id","title":"$title","provider":"${vc.first}","vendorCode":"${vc.first}","category":"${vc.second}","imageUrl":"/img/$id.png"}"""
    }
    // A null filter matches every game. The provider is compared ignoring case, the category
    // exactly, and q is a case-insensitive part of the title: pick("pg") keeps Paper Lantern, and
    // pick(null, q = "ACE") keeps only Super Ace.
    fun pick(provider: String?, category: String? = null, q: String? = null) = games.filter { (_, title, vc) ->
        (provider == null || vc.first.equals(provider, true)) && (category == null || vc.second == category) &&
            (q == null || title.contains(q, true))
    }
    // The home feed narrows to one provider only when a provider query parameter is given;
    // otherwise it holds all three games.
    TestServer.on("GET", "/api/v1/casino/home") { r ->
        val mine = pick(r.requestUrl?.queryParameter("provider"))
        // Each category key gets only its own games: with no provider, slots holds Super Ace and
        // Paper Lantern, and crash holds Aviator.
        val sections = listOf("slots", "crash").joinToString(",") { c -> "\"$c\":${json(mine.filter { it.third.second == c })}" }
        // Hot is the first two chosen games, so Aviator never shows there without a provider
        // filter; with provider=PG, hot is just Paper Lantern.
        TestServer.json("""{"success":true,"data":{"sections":{"hot":${json(mine.take(2))},$sections}}}""")
    }
    TestServer.on("GET", "/api/v1/casino") { r ->
        val u = r.requestUrl!!
        // The provider filter falls back to the vendor parameter, and search filters by title;
        // with no parameters the whole list is sent.
        TestServer.json("""{"data":${json(pick(u.queryParameter("provider") ?: u.queryParameter("vendor"), u.queryParameter("category"), u.queryParameter("search")))}}""")
    }
    // The search endpoint filters only by title and ignores provider and category.
    TestServer.on("GET", "/api/v1/casino/search") { TestServer.json("""{"data":${json(pick(null, q = it.requestUrl?.queryParameter("q")))}}""") }
    TestServer.on("GET", "/api/v1/casino/vendors") {
        // The vendor list is fixed and ignores the query; each vendor claims one game.
        TestServer.json("""{"vendors":[{"code":"JILI","name":"Jili","gameCount":1},{"code":"PG","name":"PG Soft","gameCount":1},{"code":"SPRIBE","name":"Spribe","gameCount":1}]}""")
    }
}

/** Opens the tab [label] and waits for [thenTag] on it. */
fun AndroidComposeTestRule<*, *>.openTab(label: String, thenTag: String) {
    // Waiting for the label first means the tab bar is composed before the click.
    waitForText(label)
    // Only the selectable node is clicked, so the label wins over any heading with the same text.
    onNode(hasText(label) and isSelectable()).performClick()
    // The tag must belong to the new tab, which proves the switch happened.
    waitForTag(thenTag)
}

/** Opens the lobby once its providers and games are in (they load 120 ms after the start). */
fun AndroidComposeTestRule<*, *>.openLobby() {
    // The tab bar showing "Casino" means start-up is over.
    waitForText("Casino")
    // Idling 300 ms lets the delayed provider and game load run before the lobby opens.
    idle()
    openTab("Casino", "casino_search_input")
    // Super Ace is in the hot section, so its card means the lobby's games are in.
    waitForTag("game_card_jili_super_ace")
}

/**
 * Returns false instead of throwing when nothing matches, so it can sit inside waitUntil
 * conditions and negative checks.
 */
fun SemanticsNodeInteractionsProvider.exists(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls for up to 10 seconds; waitUntil throws a timeout exception if the tag never shows.
 */
fun AndroidComposeTestRule<*, *>.waitForTag(tag: String) = waitUntil(10_000) { exists(tag) }

/** Lets the app's delayed main-looper work (debounces) run. */
fun idle(ms: Long = 300) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Home, lobby, provider page and promotions for a guest. */
@RunWith(RobolectricTestRunner::class)
class GuestCasinoJobsTest {
    // Order 0 puts the answers in place before the order-1 rule starts MainActivity and its first
    // requests.
    @get:Rule(order = 0)
    val server = serverAnswers { answerCasino() }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsItsSectionsAndSeeAllOpensTheLobbyOnThatCategory() {
        // Aviator is only in the crash section, so its card shows the home sections have loaded.
        compose.waitForTag("game_card_spribe_aviator")
        compose.onNodeWithText("Hot Games").assertExists()
        // The see-all button for crash can lie below the fold, so the home list scrolls to it
        // first.
        compose.onNodeWithTag("home_screen").performScrollToNode(hasTestTag("home_see_all_crash"))
        compose.onNodeWithText("Crash Games").assertExists()
        compose.onNodeWithTag("home_see_all_crash").performClick()
        compose.waitForTag("casino_search_input")
        // The lobby must open filtered on the category whose see-all was tapped.
        assertEquals("crash", compose.activity.viewModel.selectedCategory.value)
    }

    @Test
    fun filtersTheLobbyByCategoryAndByProvider() {
        compose.openLobby()
        // The category row scrolls, so Crash is brought into view before the click.
        compose.onNodeWithTag("casino_category_tabs").performScrollToNode(hasText("Crash"))
        compose.onNodeWithText("Crash").performClick()
        // The filter is applied once Super Ace, a slot, has left the list.
        compose.waitUntil(10_000) { !compose.exists("game_card_jili_super_ace") }
        assertTrue(compose.exists("game_card_spribe_aviator"))

        compose.onNodeWithText("Slots").performClick()
        compose.onNodeWithTag("casino_providers_sheet_button").performClick()
        compose.onNodeWithTag("casino_sheet_provider_PG").performClick()
        compose.waitUntil(10_000) { compose.exists("game_card_pg_paper_lantern") && !compose.exists("game_card_jili_super_ace") }
        // The provider choice must reach the server as the provider query of the lobby request.
        assertEquals("PG", TestServer.calls("GET", "/api/v1/casino").last().requestUrl?.queryParameter("provider"))
    }

    @Test
    fun searchesGames() {
        compose.openLobby()
        compose.onNodeWithTag("casino_search_input").performTextInput("lantern")
        // Idling lets the search debounce fire, so the query is sent.
        idle()
        compose.waitUntil(10_000) { compose.exists("game_card_pg_paper_lantern") && !compose.exists("game_card_jili_super_ace") }
    }

    @Test
    fun opensAProvidersPageAndLeavingItShowsAllProvidersAgain() {
        compose.waitForText("Home")
        idle() // the providers load 120 ms after the start
        // The provider chips come from the delayed load, so the test waits for the PG chip before
        // tapping it.
        compose.waitForTag("home_provider_PG")
        compose.onNodeWithTag("home_provider_PG").performClick()
        compose.waitForTag("provider_games_full_screen")
        compose.waitForTag("game_card_pg_paper_lantern")
        // The provider page must show only PG games, so Super Ace, from JILI, is absent.
        assertTrue(!compose.exists("game_card_jili_super_ace"))
        compose.onNodeWithTag("provider_fullscreen_back").performClick()
        compose.waitForTag("home_screen")
        // Leaving the provider page resets the home filter to "ALL".
        assertEquals("ALL", compose.activity.viewModel.selectedHomeVendor.value)
    }

    @Test
    fun aGuestWhoTapsAGameIsAskedToLogIn() {
        compose.openLobby()
        compose.onNodeWithTag("game_card_jili_super_ace").performClick()
        compose.onNodeWithText("Login Required").assertExists()
        // The "Login" inside the dialog is picked, not any other "Login" text on screen.
        compose.onNode(hasText("Login") and hasAnyAncestor(isDialog())).performClick()
        // The lobby disappearing and the tab labels being gone show the app left the tabs for the
        // login flow.
        compose.waitUntil { !compose.exists("casino_search_input") }
        compose.onNodeWithText("Promotions").assertDoesNotExist()
        // No launch request may have been made for a guest.
        assertTrue(TestServer.calls("POST", "/api/v1/casino/launch").isEmpty())
    }

    @Test
    fun promotionsRouteToTheCasinoAndAGuestsDepositToLogin() {
        compose.openTab("Promotions", "btn_claim_welcome_bonus")
        // The promotions list scrolls, so the cashback button is brought into view first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("btn_claim_casino_cashback"))
        compose.onNodeWithTag("btn_claim_casino_cashback").performClick()
        // Claiming the casino cashback must route to the lobby.
        compose.waitForTag("casino_search_input")
        compose.openTab("Promotions", "btn_claim_welcome_bonus")
        compose.onNodeWithTag("btn_claim_welcome_bonus").performClick()
        // For a guest, claiming the welcome bonus must leave the promotions, and the tabs, for the
        // login flow.
        compose.waitUntil { !compose.exists("btn_claim_welcome_bonus") }
        compose.onNodeWithText("Promotions").assertDoesNotExist()
    }
}

/** Favourites and a game's launch for a signed-in player. */
@RunWith(RobolectricTestRunner::class)
class PlayerCasinoJobsTest {
    @get:Rule(order = 0)
    val server = serverAnswers {
        answerCasino()
        // The balance is 500 until a game is launched, 750 after.
        TestServer.on("GET", "/api/v1/auth/player") {
            // The balance depends on whether a launch was recorded: 500 before any launch, 750
            // after, which lets the test see a refresh after the game closes.
            val cash = if (TestServer.calls("POST", "/api/v1/casino/launch").isEmpty()) 500 else 750
            TestServer.json("""{"success":true,"data":{"user":{"id":"p1","username":"rahim"},"wallet":{"cashBalance":$cash}}}""")
        }
        TestServer.on("POST", "/api/v1/casino/launch") {
            // The launch URL is origin/play/<gameId>, taken from the request body; for Super Ace
            // that equals gameUrl.
            TestServer.json("""{"success":true,"data":{"launchUrl":"${TestServer.origin}/play/${org.json.JSONObject(it.body.readUtf8()).getString("gameId")}"}}""")
        }
        // The session is saved before the activity starts, so the app opens signed in.
        startLoggedIn()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFavouriteShowsInTheFavouritesTab() {
        compose.openLobby()
        // Marks Paper Lantern as a favourite from its card.
        compose.onNodeWithTag("fav_pg_paper_lantern").performClick()
        compose.onNodeWithText("Favorites").performClick()
        // The Favorites tab drops Super Ace because it was never marked.
        compose.waitUntil { !compose.exists("game_card_jili_super_ace") }
        assertTrue(compose.exists("game_card_pg_paper_lantern"))
        // The view model's set holds exactly the one id marked.
        assertEquals(setOf("pg_paper_lantern"), compose.activity.viewModel.favoriteGameIds.value)
    }

    /**
     * Read on each access from TestServer.origin, matching the URL the launch handler builds for
     * Super Ace.
     */
    private val gameUrl get() = "${TestServer.origin}/play/jili_super_ace"

    /** The game's WebView, once it loads the game. */
    private fun gameView(): WebView {
        // Looks through every WebView under the window's decor view until one has loaded the game
        // URL.
        compose.waitUntil(10_000) { webViews(compose.activity.window.decorView).any { shadowOf(it).lastLoadedUrl == gameUrl } }
        // single throws if no view or more than one view holds the game, so the test also asserts
        // there is one game view.
        return webViews(compose.activity.window.decorView).single { shadowOf(it).lastLoadedUrl == gameUrl }
    }

    /**
     * The player is signed in, so tapping the card launches the game instead of asking for a
     * login.
     */
    private fun openGame(): WebView {
        compose.openLobby()
        compose.onNodeWithTag("game_card_jili_super_ace").performClick()
        return gameView()
    }

    private fun leaveGame() {
        // The back press goes through the dispatcher on the UI thread, as the activity's callbacks
        // expect.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Confirms leaving in the dialog that the back press brings up.
        compose.onNodeWithText("Leave Game").performClick()
    }

    @Test
    fun launchesAGameInTheWebViewAndClosingItRefreshesTheBalance() {
        openGame()
        leaveGame()
        compose.waitForTag("casino_search_input")
        // Leaving the game clears its URL in the view model.
        assertNull(compose.activity.viewModel.activeGameUrl.value)
        // The balance is fetched again after leaving; a launch was recorded, so it reads 750.
        compose.waitForText("৳ 750.00")
    }

    @Test
    fun aGamePageThatKeepsFailingEndsOnTheErrorAfterTwoRebuilds() {
        openGame()
        // Three failures in a row: the test name says the first two rebuild the page and the third
        // stays on the error.
        repeat(3) {
            // Time passes beyond the loading overlay before each failure.
            compose.mainClock.advanceTimeBy(1200) // the loading overlay has gone
            // The view is looked up again each round, because a rebuild can put a new WebView in
            // place.
            val view = gameView()
            // The error is raised on the UI thread through the view's own client, as a real load
            // failure would arrive.
            compose.runOnUiThread { view.webViewClient.onReceivedError(view, null, null) }
            // Time passes so the app can react to the error before the next round.
            compose.mainClock.advanceTimeBy(400)
        }
        compose.waitForText("Failed to load game")
    }

    @Test
    fun aGamePopupShowsOverTheGameAndIsDestroyedWhenItClosesOrTheGameIsLeft() {
        val game = openGame()
        // Asks the game's chrome client for a new window, then takes the game view's last child,
        // where the popup is added.
        fun popup(): WebView {
            game.webChromeClient!!.onCreateWindow(game, false, true, null)
            return game.getChildAt(game.childCount - 1) as WebView
        }
        lateinit var closed: WebView
        lateinit var open: WebView
        // Creating, loading and closing popups all touch views, so they run on the UI thread.
        compose.runOnUiThread {
            closed = popup()
            // A gesture-driven main-frame GET to a page under the game URL, handed to the popup's
            // client as if the popup navigated.
            val page = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("$gameUrl/popup")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            closed.webViewClient.shouldOverrideUrlLoading(closed, page)
            // Closing the first popup through its chrome client must destroy it and remove it from
            // the game view.
            closed.webChromeClient!!.onCloseWindow(closed)
            // A second popup is opened after the first closes, to stay open until the game is
            // left.
            open = popup()
        }
        // The closed popup was destroyed, detached, and the open one hangs off the game view.
        assertTrue(shadowOf(closed).wasDestroyCalled())
        assertNull(closed.parent)
        assertEquals(game, open.parent)

        leaveGame()
        compose.waitForTag("casino_search_input")
        // Leaving the game must also destroy the popup that was still open.
        assertTrue(shadowOf(open).wasDestroyCalled())
    }
}
