/*
 * Parameters for launching a game: only gameId is required, while currency, language, device and
 * both URLs fall back to fixed defaults.
 */
package com.example.data.model

data class LaunchGameRequest(
    val gameId: String,
    val userId: String? = null,
    val currency: String = "BDT",
    val lang: String = "en",
    val vendorCode: String? = null,
    val gameCode: String? = null,
    val provider: String? = null,
    val gameTitle: String? = null,
    val returnUrl: String = "https://app.example",
    val homeUrl: String = "https://app.example",
    val device: String = "MOBILE"
)
