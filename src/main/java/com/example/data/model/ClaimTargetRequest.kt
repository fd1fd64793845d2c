/*
 * Request to claim a reward target; the type is MISSION unless another is given.
 */
package com.example.data.model

data class ClaimTargetRequest(
    val targetId: String,
    val targetType: String = "MISSION"
)
