/*
 * Fetches casino home data for a provider and parses the raw body.
 */
package com.example.data.repository

import com.example.data.api.WinBateApi
import com.example.data.model.CasinoHomeData
import com.example.util.CasinoJsonParser

private suspend fun WinBateApi.fetchCasinoHomeParsed(prov: String): CasinoHomeData? {
    val response = getCasinoHome(prov)
    // Any non-success status yields null without parsing.
    if (!response.isSuccessful) return null
    val raw = response.body()?.string()
    return CasinoJsonParser.parseCasinoHome(raw)
}
