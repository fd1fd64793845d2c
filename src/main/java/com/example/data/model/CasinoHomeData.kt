/*
 * Carries the casino home-screen payload; every field has a default, so missing parts become empty
 * lists or maps.
 */
package com.example.data.model

data class CasinoHomeData(
    val at: Long? = null,
    val totalGames: Int? = 0,
    val vendors: List<HomeVendorItem> = emptyList(),
    val sections: Map<String, HomeSection> = emptyMap(),
    val promotions: List<HomePromotionBanner> = emptyList(),
    val winners: List<LiveWinnerItem> = emptyList()
)
