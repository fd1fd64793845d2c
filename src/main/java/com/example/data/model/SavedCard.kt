/*
 * Holds one saved payout account; every field except id has a default value.
 */
package com.example.data.model

data class SavedCard(
    val id: String,
    val method: String = "bKash",
    val accountNumber: String = "",
    val label: String? = null,
    val createdAt: String? = null
)
