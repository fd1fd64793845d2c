/*
 * Checks HomeCatalogUtils, which turns a flat game catalog into home rows, hot picks, provider
 * order, search results and favourites. Most row builders take the catalog and a section list; the
 * section list comes back when the catalog yields nothing for that row, imageless games included.
 * g gives every game an image path unless image is null, and the expectations fix both membership
 * and order.
 */
package com.example.util

import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.util.HomeCatalogUtils as H
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeCatalogUtilsTest {
    private fun g(id: String, title: String, provider: String? = null, category: String? = null, vendorCode: String? = null, image: String? = "/$id.png") =
        CasinoGame(id, title, provider = provider, category = category, imageUrl = image, vendorCode = vendorCode)

    private fun ids(games: List<CasinoGame>) = games.map { it.id }

    @Test
    fun regionalVariantsCollapseToThePreferredListing() {
        // evo beats its "(Asia)" twin and asia beats the EU listing. synced, without the NEXX
        // code, beats the NEXX-coded roulette, while "Lightning Roulette" has a different title
        // and stays. Each winner keeps its own position in the input.
        val games = listOf(
            g("evoAsia", "Crazy Time", "Evolution Gaming (Asia)"), g("evo", "Crazy Time", "Evolution Gaming"),
            g("eu", "Super Ace", "JILI EU"), g("asia", "Super Ace", "JILI Asia"),
            g("nexx_roulette", "Roulette", "Evolution", vendorCode = "NEXX"), g("synced", "Roulette", "Evolution"),
            g("other", "Lightning Roulette", "Evolution Gaming"),
        )
        assertEquals(listOf("evo", "asia", "synced", "other"), ids(H.dedupeRegionalVariants(games)))
        val distinct = games.takeLast(2)
        // When nothing collapses, the very same list instance is returned.
        assertSame(distinct, H.dedupeRegionalVariants(distinct))
    }

    @Test
    fun hotPicksComeFirstAndPreferExactTitlesOverHardcodedOrLooseOnes() {
        val zeus = g("zeus", "Zeus", "Pragmatic")
        val loose = g("loose", "Super-Ace", "JILI")
        val exact = g("exact", "super ace", "Jili Gaming")
        val flagship = g("nexx_superace", "Super Ace", "JILI", vendorCode = "NEXX")
        val aviator = g("aviator", "Aviator", "Spribe")
        val pool = listOf(zeus, loose, exact, flagship, aviator)
        // The exact title "super ace" wins over the hyphenated and NEXX-coded listings, regardless
        // of case. aviator jumps ahead of zeus despite coming later in the pool, and the weaker
        // Super Ace matches trail. limit cuts the list after three.
        assertEquals(listOf("exact", "aviator", "zeus", "loose", "nexx_superace"), ids(H.buildHotGames(pool, emptyList())))
        assertEquals(listOf("exact", "aviator", "zeus"), ids(H.buildHotGames(pool, emptyList(), limit = 3)))
        // With the exact match excluded, the hyphenated title is preferred over the NEXX-coded
        // flagship.
        assertEquals(loose, H.findHotPick(pool, H.HOT_PICKS.first(), excludeIds = setOf("exact")))
    }

    @Test
    fun providersLeadWithPriorityBrandsThenByGameCount() {
        // jili and jili20 merge into one entry coded jili but named "Jili 2.0", and "--" with a
        // blank name is dropped. Jili and PG Soft lead as priority brands, then hacksaw (90) comes
        // before evo (50) by game count.
        val vendors = listOf(
            ActiveVendor("evo", "Evolution", 50), ActiveVendor("PG", "PG Soft", 10), ActiveVendor("hacksaw", "Hacksaw", 90),
            ActiveVendor("jili", "Jili", 5), ActiveVendor("jili20", "Jili 2.0", 7), ActiveVendor("--", ""),
        )
        val ordered = H.buildOrderedProviders(vendors)
        assertEquals(listOf("jili", "PG", "hacksaw", "evo"), ordered.map { it.code })
        assertEquals("Jili 2.0", ordered[0].name)
    }

    @Test
    fun theCrashRowPinsUpToThreePerKeywordThenCrashLikeGames() {
        val all = listOf(
            g("a1", "Aviator"), g("a2", "Aviator 2"), g("a3", "Aviator X"), g("a4", "Aviator Pro"), g("m1", "Goal Mines"),
            g("s1", "Something", "Spribe"), g("c1", "Rocket", category = "Instant Win"), g("book", "Book of Dead"),
        )
        // At most three titles per keyword are pinned (a1, a2, a3, then m1). The overflow a4
        // follows, then s1 through its provider and c1 through its Instant Win category. Book of
        // Dead is excluded.
        assertEquals(listOf("a1", "a2", "a3", "m1", "a4", "s1", "c1"), ids(H.buildCrashGames(all, emptyList())))
        val imageless = g("z", "Zeta", image = null)
        // The catalog holds no crash game, so the section list is returned, imageless entry and
        // all.
        assertEquals(listOf(imageless), H.buildCrashGames(listOf(g("book", "Book of Dead")), listOf(imageless)))
    }

    @Test
    fun theSlotsRowTakesPriorityBrandsInTurns() {
        val all = listOf(
            g("A", "A", "PG Soft"), g("B", "B", "PG Soft"), g("C", "C", "PG Soft"), g("D", "D", "JILI"),
            g("E", "E", "BGaming"), g("F", "F", "BGaming"), g("roulette", "Roulette", "PG Soft"),
            g("G", "G", "Hacksaw", category = "slots"), g("crash", "Aviator", "JILI"), g("live", "Dice", "JILI", category = "live"),
        )
        // Brands take turns A (PG Soft), D (JILI), E (BGaming), then B and F, with JILI out of
        // games, and finally C. G is a plain slots game. Roulette, the crash title and the
        // live-category game are left out.
        assertEquals(listOf("A", "D", "E", "B", "F", "C", "G"), ids(H.buildSlotsGames(all, emptyList())))
    }

    @Test
    fun theLiveRowKeepsLiveTablesAndDropsRngCards() {
        val all = listOf(
            g("rng", "Teen Patti", "JILI", category = "cards"), g("evo", "Lightning Roulette", "Evolution"),
            g("alg", "Baccarat", "Absolute Live Gaming"), g("vivo", "Teen Patti", "Vivo Gaming", category = "cards"),
            g("slot", "Super Ace", "JILI"),
        )
        // The JILI Teen Patti in category "cards" is dropped while the live providers' tables
        // stay. The output order differs from the input, so the builder ranks them itself.
        assertEquals(listOf("vivo", "alg", "evo"), ids(H.buildLiveCasinoGames(all, emptyList())))
    }

    @Test
    fun fishingAndCardRowsFallBackToTheirSection() {
        val fish = g("f", "Ocean Hunter")
        val cards = g("k", "Andar Bahar")
        val sectionOnly = g("s", "Mystery", image = null)
        // The title alone places each game: Ocean Hunter under fishing, Andar Bahar under cards.
        assertEquals(listOf(fish), H.buildFishingGames(listOf(fish, cards), emptyList()))
        assertEquals(listOf(cards), H.buildCardsTableGames(listOf(fish, cards), emptyList()))
        assertEquals(listOf(sectionOnly), H.buildFishingGames(listOf(cards), listOf(sectionOnly)))
    }

    @Test
    fun searchPutsServerResultsFirstAndFavouritesFollowTheirIds() {
        val remote = g("r", "Super Ace Deluxe", "JILI")
        val local = g("l", "Hunter", "Ace Studio")
        val imageless = g("n", "Ace", image = null)
        // The query is trimmed and matched without regard to case, against the title or the
        // provider ("Ace Studio"). The server result leads without being repeated, the imageless
        // match is dropped, and a blank query finds nothing.
        assertEquals(listOf(remote, local), H.searchCatalogGames(listOf(local, imageless, remote), listOf(remote), " ACE "))
        assertTrue(H.searchCatalogGames(listOf(local), emptyList(), "  ").isEmpty())
        // Favourites follow the id set's order and skip ids not found in the catalog.
        assertEquals(listOf(remote, local), H.buildFavoriteGames(listOf(local, remote), linkedSetOf("r", "gone", "l")))
    }
}
