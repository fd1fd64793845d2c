/*
 * Keeps app config, casino home data, lobby games, vendors, sportsbook providers and a home
 * snapshot as JSON files in a private folder under the app's files directory, so they can be read
 * back later. Each save turns its value into JSON with a Moshi adapter and passes the text to
 * writeFile. Each load goes through readFile, which gives null (or an empty list) for a file that
 * is missing, empty, blank or unreadable. Empty lists and snapshots without games are never
 * written, so the last stored copy stays in place.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.SportsbookProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File

class LocalCatalogCache(
    context: Context,
    moshi: Moshi
) {
    /**
     * The folder is created when the cache is built, so writeFile can put its temp files next to
     * the files they replace.
     */
    private val cacheDir = File(context.filesDir, "winbate_catalog_cache").apply {
        if (!exists()) mkdirs()
    }

    /**
     * Adapters are lazy, so Moshi builds each one only on first use.
     */
    private val appConfigAdapter: JsonAdapter<AppConfig> by lazy { moshi.adapter(AppConfig::class.java) }
    private val casinoHomeAdapter: JsonAdapter<CasinoHomeData> by lazy { moshi.adapter(CasinoHomeData::class.java) }
    /**
     * A plain class cannot express List<CasinoGame> at runtime, so the parameterized type tells
     * Moshi which element adapter to use.
     */
    private val gameListAdapter: JsonAdapter<List<CasinoGame>> by lazy {
        moshi.adapter<List<CasinoGame>>(
            Types.newParameterizedType(List::class.java, CasinoGame::class.java)
        )
    }
    private val vendorListAdapter: JsonAdapter<List<ActiveVendor>> by lazy {
        moshi.adapter<List<ActiveVendor>>(
            Types.newParameterizedType(List::class.java, ActiveVendor::class.java)
        )
    }
    private val sportsbookProviderListAdapter: JsonAdapter<List<SportsbookProvider>> by lazy {
        moshi.adapter<List<SportsbookProvider>>(
            Types.newParameterizedType(List::class.java, SportsbookProvider::class.java)
        )
    }

    private val configFile = File(cacheDir, "app_config.json")
    private val casinoHomeFile = File(cacheDir, "casino_home.json")
    private val lobbyGamesFile = File(cacheDir, "casino_lobby_games.json")
    private val vendorsFile = File(cacheDir, "casino_vendors.json")
    private val sportsbookProvidersFile = File(cacheDir, "sportsbook_providers.json")
    private val homeSnapshotFile = File(cacheDir, "home_snapshot.json")

    private val homeSnapshotAdapter: JsonAdapter<HomeSnapshot> by lazy { moshi.adapter(HomeSnapshot::class.java) }

    /**
     * Returns null if no snapshot has been saved or the stored one cannot be parsed.
     */
    fun loadHomeSnapshot(): HomeSnapshot? = readFile(homeSnapshotFile) { homeSnapshotAdapter.fromJson(it) }

    fun saveHomeSnapshot(snapshot: HomeSnapshot) {
        // Skipping here stops a snapshot with no games from replacing the last one that had games.
        if (!snapshot.hasGames()) return
        writeFile(homeSnapshotFile) { homeSnapshotAdapter.toJson(snapshot) }
    }

    fun loadAppConfig(): AppConfig? = readFile(configFile) { appConfigAdapter.fromJson(it) }

    fun saveAppConfig(config: AppConfig) {
        writeFile(configFile) { appConfigAdapter.toJson(config) }
    }

    fun loadCasinoHome(): CasinoHomeData? = readFile(casinoHomeFile) { casinoHomeAdapter.fromJson(it) }

    fun saveCasinoHome(data: CasinoHomeData) {
        writeFile(casinoHomeFile) { casinoHomeAdapter.toJson(data) }
    }

    /**
     * orEmpty makes a missing file look the same as an empty catalog to callers.
     */
    fun loadLobbyGames(): List<CasinoGame> = readFile(lobbyGamesFile) { gameListAdapter.fromJson(it) }.orEmpty()

    fun saveLobbyGames(games: List<CasinoGame>) {
        if (games.isEmpty()) return
        writeFile(lobbyGamesFile) { gameListAdapter.toJson(games) }
    }

    fun loadActiveVendors(): List<ActiveVendor> = readFile(vendorsFile) { vendorListAdapter.fromJson(it) }.orEmpty()

    fun saveActiveVendors(vendors: List<ActiveVendor>) {
        if (vendors.isEmpty()) return
        writeFile(vendorsFile) { vendorListAdapter.toJson(vendors) }
    }

    fun loadSportsbookProviders(): List<SportsbookProvider> =
        readFile(sportsbookProvidersFile) { sportsbookProviderListAdapter.fromJson(it) }.orEmpty()

    fun saveSportsbookProviders(providers: List<SportsbookProvider>) {
        if (providers.isEmpty()) return
        writeFile(sportsbookProvidersFile) { sportsbookProviderListAdapter.toJson(providers) }
    }

    /**
     * Because this function is inline, the return inside runCatching leaves readFile itself; any
     * exception from reading or parsing becomes null.
     */
    private inline fun <T> readFile(file: File, parse: (String) -> T?): T? = runCatching {
        if (!file.exists() || file.length() <= 0L) return null
        val payload = file.readText(Charsets.UTF_8)
        if (payload.isBlank()) null else parse(payload)
    }.getOrNull()

    // Writes to a temporary file first, then replaces the target with it.
    private inline fun writeFile(file: File, serialize: () -> String) {
        // Any Throwable is caught and ignored, which leaves the previous file unchanged.
        try {
            val payload = serialize()
            if (payload.isBlank()) return
            // For example, casino_vendors.json is staged as casino_vendors.json.tmp in the same
            // folder.
            val tempFile = File(file.parentFile, "${file.name}.tmp")
            tempFile.writeText(payload, Charsets.UTF_8)
            // If renameTo reports failure, the text is copied over the target and the temp file is
            // deleted.
            if (!tempFile.renameTo(file)) {
                tempFile.copyTo(file, overwrite = true)
                tempFile.delete()
            }
        } catch (e: Throwable) {
        }
    }
}
