/*
 * Holds brand name, domain, web address and an optional theme, with defaults.
 */
package com.example.data.model

data class BrandConfig(
    val name: String = "SampleBrand",
    val domain: String = "brand.example",
    val webUrl: String = "https://brand.example",
    val theme: BrandTheme? = null,
)
