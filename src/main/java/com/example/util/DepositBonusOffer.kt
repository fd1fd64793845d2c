/*
 * Describes one deposit bonus offer, keeping each text in both Bn and En forms.
 */
package com.example.util

data class DepositBonusOffer(
    val id: String,
    val titleBn: String,
    val titleEn: String,
    val rate: Double,
    val badgeText: String,
    val subtitleBn: String,
    val subtitleEn: String,
) {
    /**
     * Returns the Bn text when isBn is true, else the En text; getSubtitle follows the same rule.
     */
    fun getTitle(isBn: Boolean): String = if (isBn) titleBn else titleEn
    fun getSubtitle(isBn: Boolean): String = if (isBn) subtitleBn else subtitleEn
}
