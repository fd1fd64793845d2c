/*
 * Tests MainViewModel directly, without the UI, against the casino answers. Each test starts from
 * an empty session store and a reset server with the casino handlers, builds a fresh view model
 * and waits until the home feed has filled the lobby. The tests then call the view model's setters
 * and wait for its flows and the server's recorded requests to match the expected lobby, home
 * sections and favourites.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CasinoGame
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's lobby filter, home provider and favourite rules, against [answerCasino]. */
@RunWith(RobolectricTestRunner::class)
class LobbyRulesTest {
    private lateinit var vm: MainViewModel

    @Before
    fun start() {
        clearSessionStore()
        TestServer.reset()
        answerCasino()
        vm = MainViewModel(ApplicationProvider.getApplicationContext())
        vm.loadCasinoHomeFeed()
        // The lobby only has games once the home feed has loaded.
        await { vm.casinoGames.value.isNotEmpty() }
    }

    /**
     * The ids in the order the lobby shows them.
     */
    private fun lobby() = vm.casinoGames.value.map { it.id }

    @Test
    fun aQuerySearchesTheWholeCatalogueButOnlyTheServersListWhileAProviderIsChosen() {
        // Before any filter the lobby holds the hot section's two games.
        assertEquals(listOf("jili_super_ace", "pg_paper_lantern"), lobby()) // the hot section
        vm.setCasinoSearch("spribe") // matches the provider, outside the hot section
        await { lobby() == listOf("spribe_aviator") }

        vm.setCasinoSearch("")
        vm.setCasinoVendor("PG")
        await { lobby() == listOf("pg_paper_lantern") }
        // With PG chosen, "ace" searches only the PG list the server sent, so Super Ace is not
        // found.
        vm.setCasinoSearch("ace")
        await { lobby().isEmpty() }
    }

    @Test
    fun gamesWithoutACoverAreDroppedAndTheFeaturedOnesLead() {
        // Each game has a cover unless img is passed as null.
        fun g(id: String, title: String, img: String? = "/i.png") = CasinoGame(id, title, imageUrl = img)
        val games = listOf(g("1", "Fortune Gems 2"), g("2", "Other"), g("3", "No Cover", null), g("4", "Super Ace"))
        // The coverless game is dropped, Super Ace and then Fortune Gems 2 lead as featured games,
        // and "Other" keeps its place after them.
        assertEquals(listOf("4", "1", "2"), vm.prioritizeGames(games).map { it.id })
    }

    @Test
    fun aHomeProviderNarrowsTheSectionsIsFetchedOnceUnlessForcedAndAllRestoresThem() {
        fun slots() = vm.homeSections.value.slotsGames.map { it.id }
        // Counts only home feed requests filtered on PG.
        fun fetches() = TestServer.calls("GET", "/api/v1/casino/home").count { it.requestUrl?.queryParameter("provider") == "PG" }
        await { "jili_super_ace" in slots() }

        vm.selectHomeProvider("PG")
        await { slots() == listOf("pg_paper_lantern") && !vm.isHomeProviderLoading.value }
        // A padded, lower-case " all " is read as ALL and restores the unfiltered sections.
        vm.selectHomeProvider(" all ")
        await { "jili_super_ace" in slots() }
        assertEquals("ALL", vm.selectedHomeVendor.value)

        vm.selectHomeProvider("PG")
        await { slots() == listOf("pg_paper_lantern") }
        // Choosing PG again reused the sections already fetched, so only one PG request was made.
        assertEquals(1, fetches())
        // forceRefresh fetches the PG sections again.
        vm.selectHomeProvider("PG", forceRefresh = true)
        await { fetches() == 2 && !vm.isHomeProviderLoading.value }
        assertEquals(listOf("pg_paper_lantern"), vm.homeProviderDirectGames.value.map { it.id })
    }

    @Test
    fun aFavouriteTogglesAndEachChangeIsSentWithTheWholeSet() {
        // The session is saved before the new view model is built, so that view model starts
        // signed in.
        runBlocking { SessionManager(ApplicationProvider.getApplicationContext()).saveSession("tok1", Player("p1"), Wallet()) }
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        TestServer.on("POST", "/api/v1/player/favorites") { TestServer.json("""{"success":true}""") }
        val lantern = CasinoGame("pg_paper_lantern", "Paper Lantern")
        vm.toggleFavoriteGame(lantern)
        vm.toggleFavoriteGame(CasinoGame("jili_super_ace", "Super Ace"))
        vm.toggleFavoriteGame(lantern)
        // The set is already updated right after the toggles: on, on, then Paper Lantern off
        // again, leaving only Super Ace.
        assertEquals(setOf("jili_super_ace"), vm.favoriteGameIds.value)

        // One request per toggle, three in all.
        await { TestServer.calls("POST", "/api/v1/player/favorites").size == 3 }
        val last = TestServer.calls("POST", "/api/v1/player/favorites")
            .map { JSONObject(it.body.clone().readUtf8()) }.single { it.getString("gameId") == "pg_paper_lantern" && !it.getBoolean("isFavorite") }
        // Each request carries the whole set after its change, here only Super Ace.
        assertEquals("[\"jili_super_ace\"]", last.getJSONArray("favoriteGameIds").toString())
    }
}
