/*
 * Checks how SportsbookUtils decides whether a provider goes through NEXX or Altenar, how it
 * builds each launch, and how it parses provider and vendor lists from loosely keyed JSON.
 * Robolectric supplies the Android classes used.
 */
package com.example.util

import com.example.data.model.ActiveVendor
import com.example.data.model.SportsbookProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsbookUtilsTest {
    private val s = SportsbookUtils

    @Test
    fun aProviderIsServedThroughNexxOrElseAltenar() {
        // A vendorCode of NEXX (trimmed, any case), a nexx type or a gameUid each mark NEXX. A
        // bare provider is Altenar, and an Altenar name keeps it Altenar despite a gameUid.
        assertTrue(s.isNexxProvider(SportsbookProvider("x", vendorCode = " NEXX ")))
        assertTrue(s.isNexxProvider(SportsbookProvider("x", type = "nexx")))
        assertTrue(s.isNexxProvider(SportsbookProvider("x", gameUid = "u1")))
        assertTrue(s.isAltenarProvider(SportsbookProvider("x")))
        assertFalse(s.isAltenarProvider(SportsbookProvider("x", vendorCode = "nexx")))
        assertTrue(s.isAltenarProvider(SportsbookProvider("x", name = "Altenar Sports", gameUid = "u1")))
    }

    @Test
    fun launchesCarryTheEncodedPlayerAndTheSportsGame() {
        // The user id is trimmed and URL-encoded, so & becomes %26. A null id leaves the parameter
        // empty.
        assertTrue(s.buildAltenarLaunchUrl(" a&b ").contains("?userId=a%26b&theme=dark"))
        assertTrue(s.buildAltenarLaunchUrl(null).contains("?userId=&"))
        // The provider id fills game id, code and title, with vendor and provider both NEXX. The
        // blank user id becomes null and the language passes through.
        val r = s.buildNexxLaunchRequest(SportsbookProvider("NEXX_SPORTS_7"), " ", "bn")
        assertEquals(listOf("NEXX_SPORTS_7", "NEXX_SPORTS_7", "NEXX_SPORTS_7"), listOf(r.gameId, r.gameCode, r.gameTitle))
        assertEquals(listOf("NEXX", "NEXX", "bn", null), listOf(r.vendorCode, r.provider, r.lang, r.userId))
    }

    @Test
    fun providerListsAreFoundNestedWithoutDisabledOrRepeatedOnes() {
        // The list sits under data.items, with code, label, logo and mode read as id, name, image
        // and type. "abc" repeats "Abc" regardless of case and is dropped, as are the disabled and
        // id-less entries. The last entry is named by its id and maps aggregator, game_uid and
        // iframeUrl.
        val list = s.parseSportsbookProviders(
            """{"data":{"items":[{"code":"Abc","label":"A","logo":"/a.png","mode":"iframe"},{"id":"abc","name":"dup"},
                {"slug":"off","enabled":false},{"name":"no id"},{"id":"nexx","game_uid":"g9","aggregator":"NEXX","iframeUrl":"/sb"}]}}"""
        )
        assertEquals(
            listOf(
                SportsbookProvider("Abc", "A", "/a.png", type = "iframe"),
                SportsbookProvider("nexx", "nexx", vendorCode = "NEXX", gameUid = "g9", launchUrl = "/sb")
            ),
            list
        )
        assertTrue(s.parseSportsbookProviders("oops").isEmpty())
    }

    @Test
    fun vendorListsMergeOneBrandAndPreferANameOverTheNexxCode() {
        val list = s.parseCasinoVendors(
            """[{"vendorCode":"NEXX","name":"Jili","gamesCount":"many","totalGames":9},
                {"code":"jili20","vendorName":"Jili 2.0","count":80,"icon":"/j.png"},{"vendorCode":"nexx"},{"code":"x","active":false}]"""
        )
        assertEquals(listOf(ActiveVendor("Jili", "Jili 2.0", 80, "/j.png"), ActiveVendor("nexx", "nexx")), list)
        assertTrue(s.parseCasinoVendors("{}").isEmpty())
    }
}
