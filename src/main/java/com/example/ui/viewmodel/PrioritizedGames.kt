/*
 * Filters server games by a search query, then passes them to the view model's prioritizeGames.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoGame

internal fun prioritizedGames(model: MainViewModel, query: String, serverGames: List<CasinoGame>): List<CasinoGame> {
    // Match the query against title, provider or vendor code
    val queryFiltered = if (query.isBlank()) serverGames else {
        serverGames.filter {
            it.title.lowercase().contains(query) ||
                    (it.provider?.lowercase()?.contains(query) == true) ||
                    (it.vendorCode?.lowercase()?.contains(query) == true)
        }
    }
    return model.prioritizeGames(queryFiltered)
}
