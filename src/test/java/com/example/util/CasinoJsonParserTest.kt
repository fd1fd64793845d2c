/*
 * Feeds loosely shaped JSON to CasinoJsonParser's parseGame, parseCasinoLobby and parseCasinoHome,
 * then checks what survives. The payloads use alternative key names, numbers and flags written as
 * strings, and non-object entries mixed into arrays. Robolectric supplies the Android framework
 * classes, including the org.json types the parser takes. The reusable fixtures g1 and g2 differ
 * only in which key holds the image.
 */
package com.example.util

import com.example.data.model.HomeVendorItem
import com.example.data.model.Vendor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CasinoJsonParserTest {
    private fun game(json: String) = CasinoJsonParser.parseGame(JSONObject(json))
    /**
     * g2 carries its picture under "thumb". The lobby test counts it as a game with an image,
     * which shows that key is read too.
     */
    private val g1 = """{"id":"g1","imageUrl":"/g1.png"}"""
    private val g2 = """{"id":"g2","thumb":"/g2.png"}"""

    @Test
    fun aGameIsDroppedWhenSwitchedOffOrWithoutAnId() {
        // Switch-off flags arrive either as booleans or as strings. The state value is trimmed and
        // matched regardless of case (" Archived "). A flag value that is neither true nor false
        // ("maybe") keeps the game, while a missing id drops it even when a title and an image are
        // present.
        assertNull(game("""{"id":"a","enabled":false}"""))
        assertNull(game("""{"id":"a","isActive":"false"}"""))
        assertNull(game("""{"id":"a","state":" Archived "}"""))
        assertNull(game("""{"title":"No id","imageUrl":"a.png"}"""))
        assertNotNull(game("""{"id":"a","active":"maybe"}"""))
    }

    @Test
    fun aGameFillsItsFieldsFromAlternativeKeys() {
        // game_name holds the literal text "null", which counts as absent. As a result, "code"
        // fills the id, the title and gameCode alike. "96.5%" loses its percent sign and "yes"
        // reads as true.
        val g = game("""{"code":"abc","game_name":"null","vendor":"JILI","img":"a.png","rtp":"96.5%","is_popular":"yes","type":"slots"}""")!!
        assertEquals(listOf("abc", "abc", "abc"), listOf(g.id, g.title, g.gameCode))
        assertEquals(listOf("JILI", "JILI"), listOf(g.provider, g.vendorCode))
        assertEquals(listOf("a.png", "slots"), listOf(g.imageUrl, g.category))
        assertEquals(96.5, g.rtp!!, 0.0)
        assertEquals(true, g.isPopular)
    }

    @Test
    fun theLobbyKeepsGamesWithImagesOnceEachAndItsVendors() {
        // Of the four game entries, "a" has no image, the second g1 repeats an id so the first
        // copy and its /g1.png win, and "x" is not an object. One game remains, so count reports 1
        // despite the payload's 0. A bare vendor string becomes both code and name, and the empty
        // object is dropped.
        val lobby = CasinoJsonParser.parseCasinoLobby(
            """{"count":0,"games":[{"id":"a","title":"A"},$g1,{"id":"g1","imageUrl":"/other.png"},"x"],
                "vendors":["JILI",{"name":"PG Soft","type":"slots"},{}]}"""
        )
        assertEquals(listOf("/g1.png"), lobby.resolvedGames.map { it.imageUrl })
        assertEquals(1, lobby.count)
        assertEquals(listOf(Vendor("JILI", "JILI"), Vendor("PG Soft", "PG Soft", "slots")), lobby.vendors)
        // A bare array is accepted as the game list. Malformed JSON or HTML yields an empty lobby
        // rather than an exception.
        assertEquals(2, CasinoJsonParser.parseCasinoLobby("[$g1,$g2]").count)
        assertTrue(CasinoJsonParser.parseCasinoLobby("{oops").resolvedGames.isEmpty())
        assertEquals(0, CasinoJsonParser.parseCasinoLobby("<html>").count)
    }

    @Test
    fun theHomeReadsSectionsVendorsPromotionsAndWinners() {
        // The body is nested under "data". A section here may be an object with total and items, a
        // plain array, or junk such as a string.
        val home = CasinoJsonParser.parseCasinoHome(
            """{"data":{"at":5,"sections":{"slots":{"total":120,"items":[$g1]},"crash":[$g2],"odd":"x"},
                "activeVendors":[{"vendorCode":"NEXX","name":"Jili","gamesCount":"many","logo":"/l.png"},{"vendorCode":"NEXX"},{}],
                "banners":[{"_id":"p1","description":"Bonus"}],"liveWinners":[{"user":"ra***","winAmount":"1,234.5"}]}}"""
        )!!
        assertEquals(5L, home.at)
        // slots keeps its declared total of 120 despite holding one item. crash counts its array,
        // and "odd" still appears with total 0. totalGames is 2, the number of games actually
        // parsed, not the sum of the totals.
        assertEquals(listOf(120, 1, 0), listOf("slots", "crash", "odd").map { home.sections[it]!!.total })
        assertEquals(2, home.totalGames)
        // The NEXX-coded vendor with a name is keyed by that name, and its unparseable gamesCount
        // becomes 0. The bare NEXX entry keeps its code as both code and name, and {} is dropped.
        assertEquals(listOf(HomeVendorItem("Jili", "Jili", 0, "/l.png"), HomeVendorItem("NEXX", "NEXX")), home.vendors)
        // description fills the promotion subtitle. winAmount "1,234.5" loses its thousands comma
        // before parsing.
        assertEquals("Bonus", home.promotions.single().subtitle)
        val winner = home.winners.single()
        assertEquals("ra***", winner.username)
        assertEquals(1234.5, winner.amount!!, 0.0)
    }

    @Test
    fun aHomeWithoutSectionsShowsItsFlatGamesAsHotAndARefusalIsNothing() {
        // Without sections, the flat games become a "hot" section, whether they come wrapped in an
        // object or as a bare array. Unlike the lobby, an explicit success:false or non-JSON gives
        // null, even when data holds games.
        assertEquals(listOf("g1"), CasinoJsonParser.parseCasinoHome("""{"success":true,"games":[$g1]}""")!!.sections["hot"]!!.games.map { it.id })
        assertEquals(2, CasinoJsonParser.parseCasinoHome("[$g1,$g2]")!!.sections["hot"]!!.total)
        assertNull(CasinoJsonParser.parseCasinoHome("""{"success":false,"data":{"games":[$g1]}}"""))
        assertNull(CasinoJsonParser.parseCasinoHome("oops"))
    }
}
