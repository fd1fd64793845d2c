/*
 * Holds one claimed mission reward; omitted amount becomes 0.0 and status "PAID".
 */
package com.example.data.model

data class ClaimedMissionItem(
    val id: String,
    val title: String,
    val amount: Double = 0.0,
    val claimedAt: String? = null,
    val claimedAtMillis: Long? = null,
    val kind: String? = null,
    val status: String = "PAID"
)
