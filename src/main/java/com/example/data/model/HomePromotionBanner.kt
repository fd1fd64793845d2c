/*
 * Holds a home promotion banner whose image can arrive under any of three fields, merged into one
 * normalized URL.
 */
package com.example.data.model

import com.example.util.GameLaunchUtils

/**
 * Every field is nullable; when all three image fields are null or blank, null is passed to
 * normalizeUrl.
 */
data class HomePromotionBanner(
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val tag: String? = null,
    val imageUrl: String? = null,
    val image: String? = null,
    val bannerUrl: String? = null,
    val link: String? = null,
    val action: String? = null
) {
    // First non-blank of imageUrl, bannerUrl, image, normalized.
    val resolvedImageUrl: String?
        get() = GameLaunchUtils.normalizeUrl(
            listOf(imageUrl, bannerUrl, image).firstOrNull { !it.isNullOrBlank() }
        )
}
