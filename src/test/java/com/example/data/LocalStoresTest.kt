/*
 * Checks the on-device stores by writing through one instance and reading through a fresh one
 * built on the same Context, so that only persisted data is seen. The catalogue cache test also
 * shows that an empty lobby list or an empty section in a home snapshot keeps the earlier
 * non-empty copy. The upgrade test drives AppUpgradeCacheReset through a stored version code and
 * the package's version code. The engagement test covers per-kind shown times, a capped set of
 * seen mission keys, and a modal counter for one day at a time.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.BrandConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.HomeSection
import com.example.data.model.SportsbookProvider
import com.example.data.repository.EngagementPopupStore
import com.example.data.repository.HomeSnapshot
import com.example.data.repository.LocalCatalogCache
import com.example.util.AppUpgradeCacheReset
import com.example.util.EngagementKind
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app keeps on the device: the offline catalogue and the engagement pop-up bookkeeping. */
@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Moshi with the reflective Kotlin adapter, handed to each cache instance for its JSON.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val game = CasinoGame("g1", "Super Ace", provider = "JILI", imageUrl = "/i/g1.png")

    @Test
    fun theCatalogueCacheRoundTripsAndKeepsTheLastNonEmptyCopy() {
        val cache = LocalCatalogCache(ctx, moshi)
        cache.saveAppConfig(AppConfig(brand = BrandConfig(name = "WinBate")))
        cache.saveCasinoHome(CasinoHomeData(totalGames = 1, sections = mapOf("hot" to HomeSection(1, listOf(game)))))
        cache.saveLobbyGames(listOf(game))
        // Saving an empty list does not overwrite the stored games; the reload still finds the one
        // game.
        cache.saveLobbyGames(emptyList())
        cache.saveActiveVendors(listOf(ActiveVendor("JILI", "Jili", 120)))
        cache.saveSportsbookProviders(listOf(SportsbookProvider("altenar", "Altenar")))
        cache.saveHomeSnapshot(HomeSnapshot(slots = listOf(game)))
        // This snapshot carries no slots, yet the reload still returns the slots from the first
        // snapshot.
        cache.saveHomeSnapshot(HomeSnapshot(providers = listOf(ActiveVendor("PG", "PG Soft"))))

        val reopened = LocalCatalogCache(ctx, moshi)
        assertEquals("WinBate", reopened.loadAppConfig()?.brand?.name)
        assertEquals(listOf(game), reopened.loadCasinoHome()?.sections?.get("hot")?.games)
        assertEquals(listOf(game), reopened.loadLobbyGames())
        assertEquals(120, reopened.loadActiveVendors().single().gameCount)
        assertEquals("Altenar", reopened.loadSportsbookProviders().single().name)
        assertEquals(listOf(game), reopened.loadHomeSnapshot()?.slots)
    }

    @Test
    fun anAppUpgradeClearsTheCatalogueCache() {
        LocalCatalogCache(ctx, moshi).saveLobbyGames(listOf(game))
        // Seeds a stored version code that differs from the running package's, so the first check
        // sees an upgrade.
        ctx.getSharedPreferences("winbate_app_upgrade", Context.MODE_PRIVATE).edit().putInt("last_version_code", 1).commit()

        // The reset reports true when it clears, and it records the current version, so the
        // immediate second call reports false.
        assertTrue(AppUpgradeCacheReset.runIfVersionChanged(ctx))
        assertTrue(LocalCatalogCache(ctx, moshi).loadLobbyGames().isEmpty())
        assertNull(LocalCatalogCache(ctx, moshi).loadHomeSnapshot())
        assertFalse(AppUpgradeCacheReset.runIfVersionChanged(ctx))

        // Raising the package's version code through the Robolectric shadow stands for installing
        // a newer build, which clears the freshly saved games again.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 301
        LocalCatalogCache(ctx, moshi).saveLobbyGames(listOf(game))
        assertTrue(AppUpgradeCacheReset.runIfVersionChanged(ctx))
        assertTrue(LocalCatalogCache(ctx, moshi).loadLobbyGames().isEmpty())
    }

    @Test
    fun engagementBookkeepingPerKindPerDayAndCappedSeenKeys() {
        val store = EngagementPopupStore(ctx)
        store.markShown(EngagementKind.REWARD_READY, 1234L)
        // 301 keys are added in total; the reopened store holds 300 of them, and the two newest
        // are among those kept.
        store.addSeenMissionKeys((1..299).map { "k$it" })
        store.addSeenMissionKeys(listOf("k300", "k301"))
        // 20:00 UTC on 1 January is already 2 January in Dhaka.
        val day = EngagementPopupStore.dayKey(1704139200000L)
        assertEquals("2024-01-02", day)
        store.incrementModalsShown(day)
        store.incrementModalsShown(day)

        val reopened = EngagementPopupStore(ctx)
        assertEquals(1234L, reopened.lastShownAt(EngagementKind.REWARD_READY))
        // A kind that was never shown reads as 0.
        assertEquals(0L, reopened.lastShownAt(EngagementKind.LOW_BALANCE))
        val seen = reopened.seenMissionKeys()
        assertEquals(300, seen.size)
        assertTrue(seen.containsAll(listOf("k300", "k301")))
        assertEquals(2, reopened.modalsShownOn(day))
        assertEquals(0, reopened.modalsShownOn("2024-01-03"))
        // Counting on a new day drops the old day's count, which reads 0 afterwards, so only one
        // day's counter is kept.
        reopened.incrementModalsShown("2024-01-03")
        assertEquals(1, reopened.modalsShownOn("2024-01-03"))
        assertEquals(0, reopened.modalsShownOn(day))
    }
}
