/*
 * Supplies fallback currency and country code; the default code also heads the supported list.
 */
package com.example.data.model

data class DefaultsConfig(
    val currency: String = "BDT",
    val countryCode: String = "+880",
    val supportedCountryCodes: List<String> = listOf("+880", "+91", "+92", "+971", "+966", "+60")
)
