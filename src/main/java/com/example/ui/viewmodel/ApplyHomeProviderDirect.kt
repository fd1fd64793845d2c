/*
 * Fills the home provider list from the already-loaded catalog, keeping games whose provider or
 * vendor code matches the cleaned code, then rebuilds home sections.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoGame
import com.example.util.ProviderUtils

internal fun applyHomeProviderDirect(model: MainViewModel, catalogSnapshot: List<CasinoGame>, cleanCode: String) {
    val localMatches = catalogSnapshot.filter { ProviderUtils.matchesVendor(it.provider, it.vendorCode, cleanCode) }
    // Use local matches only while this vendor is still selected and nothing direct has been loaded yet
    if (localMatches.isNotEmpty() && model._selectedHomeVendor.value.equals(cleanCode, ignoreCase = true) && model._homeProviderDirectGames.value.isEmpty()) {
        model._homeProviderDirectGames.value = localMatches
        // Sections are rebuilt only when the list was actually filled here.
        model.rebuildHomeSections(true)
    }
}
