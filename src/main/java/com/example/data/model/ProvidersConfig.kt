/*
 * Provider settings with defaults for every field, so calling the constructor with no arguments
 * yields a usable config.
 */
package com.example.data.model

data class ProvidersConfig(
    val autoSync: Boolean = true,
    val endpoint: String = "https://casino.example/api/v1/casino/home",
    val vendorsEndpoint: String? = null,
    val totalActiveCount: Int = 0,
    val totalGames: Int = 0,
    val activeVendors: List<ActiveVendor> = emptyList()
)
