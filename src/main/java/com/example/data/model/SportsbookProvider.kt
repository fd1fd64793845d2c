/*
 * Describes a sportsbook provider; only id lacks a default.
 */
package com.example.data.model

import com.example.util.GameLaunchUtils

data class SportsbookProvider(
    val id: String,
    val name: String = "",
    val logoUrl: String? = null,
    val type: String? = null,
    val vendorCode: String? = null,
    val gameUid: String? = null,
    val launchUrl: String? = null
) {
    /**
     * A getter with no backing field, so normalizeUrl runs on logoUrl at every read.
     */
    val resolvedLogoUrl get() = GameLaunchUtils.normalizeUrl(logoUrl)
}
