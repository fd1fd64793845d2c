/*
 * Looks up a sportsbook URL's host and discards the addresses.
 */
package com.example.ui.viewmodel

import java.net.InetAddress
import java.net.URI

// Resolves the URL's host in advance; any failure is ignored.
internal suspend fun sportsbookUrlHostCheck(url: String) {
    runCatching {
        // Malformed URLs, missing or blank hosts and failed lookups all end quietly.
        URI(url).host
            ?.takeIf { it.isNotBlank() }
            ?.let { host -> InetAddress.getAllByName(host) }
    }
}
