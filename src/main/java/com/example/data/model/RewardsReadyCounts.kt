/*
 * Holds a count per reward category, each defaulting to zero.
 */
package com.example.data.model

data class RewardsReadyCounts(
    val signIn: Int = 0,
    val missions: Int = 0,
    val rebate: Int = 0,
    val vip: Int = 0,
    val referral: Int = 0,
)
