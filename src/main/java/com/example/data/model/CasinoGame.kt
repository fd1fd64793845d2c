/*
 * Models a game record whose image can arrive under many alternative field names. rawImageUrl
 * picks one in fixed priority order, resolvedImageUrl passes that pick to
 * GameLaunchUtils.normalizeUrl, and hasCoverImage reports whether any usable image field exists.
 */
package com.example.data.model

import com.example.util.GameLaunchUtils

data class CasinoGame(
    val id: String,
    val title: String,
    val provider: String? = null,
    val category: String? = null,
    val rtp: Double? = null,
    val imageUrl: String? = null,
    val image_url: String? = null,
    val img: String? = null,
    val imgUrl: String? = null,
    val thumbnail: String? = null,
    val thumb: String? = null,
    val image: String? = null,
    val icon: String? = null,
    val iconUrl: String? = null,
    val logo: String? = null,
    val banner: String? = null,
    val cover: String? = null,
    val picture: String? = null,
    val gameImage: String? = null,
    val isPopular: Boolean? = null,
    val status: String? = null,
    val vendorCode: String? = null,
    val gameCode: String? = null
) {
    val name: String get() = title
    /**
     * Falls back to vendorCode only when provider is null; an empty provider string is returned as
     * is.
     */
    val vendor: String? get() = provider ?: vendorCode
    
    // First image field that is neither blank nor the literal text "null"
    val rawImageUrl: String? get() = listOf(imageUrl, image_url, img, imgUrl, thumbnail, thumb, image, icon, iconUrl, logo, banner, cover, picture, gameImage)
        .firstOrNull { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }

    val resolvedImageUrl: String? get() = GameLaunchUtils.normalizeUrl(rawImageUrl)

    /**
     * True exactly when rawImageUrl found a field; for example, with only img = "NULL" set it
     * gives false.
     */
    val hasCoverImage: Boolean get() = !rawImageUrl.isNullOrBlank() && !rawImageUrl.equals("null", ignoreCase = true)
}
