/*
 * Holds carousel settings: layout type, aspect ratio as text, and autoplay interval in
 * milliseconds.
 */
package com.example.data.model

data class HeroBannerConfig(
    val type: String? = "pure-image-carousel",
    val aspectRatio: String? = "2.35:1",
    val autoPlayMs: Long = 4000
)
