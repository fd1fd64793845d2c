/*
 * Holds one mission-claim popup's data, with an id defaulting to creation time in milliseconds.
 */
package com.example.ui.viewmodel

data class MissionClaimPopupState(
    val id: Long = System.currentTimeMillis(),
    val missionTitle: String,
    val rewardAmount: Double,
    val newBalance: Double? = null,
    val message: String? = null
)
