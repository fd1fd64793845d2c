/*
 * Holds layout settings for a card grid: column counts per device size, card shape, an optional
 * hero banner and section toggles.
 */
package com.example.data.model

data class RenderStyleConfig(
    val mobileGridColumns: Int = 3,
    val tabletGridColumns: Int = 4,
    val desktopGridColumns: Int = 6,
    val cardAspectRatio: String = "1:1",
    val borderRadiusPx: Int = 12,
    val heroBanner: HeroBannerConfig? = null,
    val showProviderBadge: Boolean = true,
    val showJackpotBanner: Boolean = true,
    val showWinnersBoard: Boolean = true,
    val showReferRewardBanner: Boolean = true,
)
