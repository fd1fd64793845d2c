/*
 * Fetches casino lobby, vendor and search data from the remote API, parses the raw body text with
 * shared utilities, and returns model objects. Each public call turns failures into an empty or
 * null result instead of throwing. Any call that parses at least one game or vendor sets the
 * shared isLiveApiActive flag, which nothing here resets.
 */
package com.example.data.repository

import com.example.data.api.WinBateApi
import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoLobbyData

class WinBateRepository {

    /**
     * Created once per repository instance and reused by every call.
     */
    private val api = getRetrofitInstance().create(WinBateApi::class.java)

    // Set once a live API call has returned data
    var isLiveApiActive = false
        /**
         * Only this class writes it, and it only ever goes from false to true.
         */
        private set

    // Returns an empty lobby when the request fails or is unsuccessful
    private suspend fun fetchLobby(
        srch: String?,
        qCat: String?,
        qProv: String?,
        qVendor: String? = null
    ): CasinoLobbyData {
        return try {
            // The API takes category, provider, search, the platform string and vendor in that
            // order, which differs from this method's parameter order.
            val resp = api.getCasinoLobby(
                qCat,
                qProv,
                srch,
                "mobile",
                qVendor
            )
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
                if (parsed.resolvedGames.isNotEmpty()) {
                    isLiveApiActive = true
                }
                // Only when dedupeRegionalVariants shrinks the list is a copy built: first value
                // set to the new count, components two to four kept, the shorter list fifth and
                // the sixth null. For example, 12 parsed games with 2 dropped gives a copy holding
                // 10.
                val deduplicated = com.example.util.HomeCatalogUtils.dedupeRegionalVariants(parsed.resolvedGames)
                if (deduplicated.size != parsed.resolvedGames.size) {
                    parsed.copy(
                        deduplicated.size,
                        parsed.component2(),
                        parsed.component3(),
                        parsed.component4(),
                        deduplicated,
                        null
                    )
                } else {
                    parsed
                }
            } else {
                // A failed status and a thrown error both yield this zeroed lobby,
                // indistinguishable from a genuinely empty one.
                CasinoLobbyData(0, 0, emptyList(), casino_games = emptyList())
            }
        } catch (e: Exception) {
            CasinoLobbyData(0, 0, emptyList(), casino_games = emptyList())
        }
    }

    /**
     * Loads the full mobile lobby; returns null when the call fails or yields no games.
     */
    suspend fun getCasinoLobbyLive(): List<CasinoGame>? {
        return try {
            // No filters are sent, and the vendor argument falls back to the API declaration's
            // default.
            val resp = api.getCasinoLobby(null, null, null, "mobile")
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
                // An empty parse returns null, just like a failure.
                if (parsed.resolvedGames.isNotEmpty()) {
                    isLiveApiActive = true
                    parsed.resolvedGames
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Maps the active casino vendors to Vendor entries
     */
    suspend fun getCasinoVendors(): List<com.example.data.model.Vendor> {
        val rawList = getActiveCasinoVendors()
        // Only code and name carry over.
        return rawList.map { com.example.data.model.Vendor(it.code, it.name) }
    }

    suspend fun getActiveCasinoVendors(): List<ActiveVendor> {
        return try {
            val resp = api.getCasinoVendors()
            if (resp.isSuccessful) {
                val rawStr = resp.body()?.string()
                val list = com.example.util.SportsbookUtils.parseCasinoVendors(rawStr)
                // An empty list is still returned normally but leaves the flag unchanged.
                if (list.isNotEmpty()) {
                    isLiveApiActive = true
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun searchCasinoGames(query: String): List<CasinoGame> {
        // A whitespace-only query such as "  " returns empty before any network call.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return try {
            val resp = api.searchCasinoGames(q)
            if (!resp.isSuccessful) return emptyList()
            // A missing body becomes an empty string, which the blank check stops before parsing.
            val rawStr = resp.body()?.string()?.trim().orEmpty()
            if (rawStr.isBlank()) return emptyList()
            val parsed = com.example.util.CasinoJsonParser.parseCasinoLobby(rawStr)
            if (parsed.resolvedGames.isNotEmpty()) isLiveApiActive = true
            parsed.resolvedGames
        } catch (e: Exception) {
            emptyList()
        }
    }
}
