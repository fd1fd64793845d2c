/*
 * Finds a casino lobby game list by trying a chain of queries and returning the first one that
 * yields games. The filters are normalised first. The chain then tries the provider, the fallback
 * provider, the same two names as vendor codes, the home sections, and a filtered search. It ends
 * with one delayed retry, and if every step is empty it returns the first primary response.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.CasinoLobbyData
import com.example.data.model.HomeSection
import com.example.util.ProviderUtils
import kotlinx.coroutines.delay

class WinBateRepository(context: Context) {

    // ── Games ──
    suspend fun getCasinoLobby(
        category: String?,
        provider: String?,
        search: String?,
        fallbackProvider: String? = null
    ): CasinoLobbyData {
        // "ALL" and "hot" both mean no category, so " Hot " becomes null and the category filter
        // is dropped.
        val cat = category
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) && !it.equals("hot", ignoreCase = true) }

        val prov = provider
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) }

        // A fallback equal to the provider, ignoring case, is dropped so the same query is not
        // sent twice.
        val fallback = fallbackProvider
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ALL", ignoreCase = true) && !it.equals(prov, ignoreCase = true) }

        val srch = search?.trim()?.takeIf { it.isNotBlank() }

        val primary = fetchLobby(srch = srch, qCat = cat, qProv = prov)
        // Without a provider there is nothing to fall back across, so an empty primary result is
        // still returned.
        if (primary.resolvedGames.isNotEmpty() || prov == null) return primary

        if (fallback != null) {
            val fb = fetchLobby(srch = srch, qCat = cat, qProv = fallback)
            if (fb.resolvedGames.isNotEmpty()) return fb
        }

        // The provider name is retried as a vendor code, with the provider filter cleared.
        val byVendor = fetchLobby(srch = srch, qCat = cat, qProv = null, qVendor = prov)
        if (byVendor.resolvedGames.isNotEmpty()) return byVendor
        if (fallback != null) {
            val fbVendor = fetchLobby(srch = srch, qCat = cat, qProv = null, qVendor = fallback)
            if (fbVendor.resolvedGames.isNotEmpty()) return fbVendor
        }

        getCasinoHome(prov, fallback)?.let { home ->
            val fromHome = if (cat != null) {
                // Sections are keyed by the lowercased category, so "Slots" reads section "slots".
                home.sections[cat.lowercase()]?.games.orEmpty()
            } else {
                // Without a category all sections are merged, and a game listed in several
                // sections is kept once by id.
                home.sections.values
                    .flatMap { section -> section.games }
                    .distinctBy { it.id }
            }
            if (fromHome.isNotEmpty()) {
                return CasinoLobbyData(
                    fromHome.size,
                    1,
                    emptyList(),
                    "home_provider_fallback",
                    fromHome
                )
            }
        }

        // Without a category, look the provider up through search and keep the games of either provider
        if (cat == null) {
            // The search uses the fallback name when there is one, but it keeps games matching
            // either provider.
            val searchProvider = searchCasinoGames(fallback ?: prov)
                .filter { game ->
                    ProviderUtils.matchesVendor(game.provider, game.vendorCode, prov) ||
                        (fallback != null &&
                            ProviderUtils.matchesVendor(game.provider, game.vendorCode, fallback))
                }
            if (searchProvider.isNotEmpty()) {
                return CasinoLobbyData(
                    searchProvider.size,
                    1,
                    emptyList(),
                    "search_provider_fallback",
                    searchProvider
                )
            }
        }

        // The code waits 350 ms, then retries the provider and fallback queries once.
        delay(350)
        val retry = fetchLobby(srch = srch, qCat = cat, qProv = prov)
        if (retry.resolvedGames.isNotEmpty()) return retry
        if (fallback != null) {
            val retryFb = fetchLobby(srch = srch, qCat = cat, qProv = fallback)
            if (retryFb.resolvedGames.isNotEmpty()) return retryFb
        }
        return primary
    }

}
