/*
 * Bundles the user, method, account number and label for adding a card.
 */
package com.example.data.model

data class AddCardRequest(
    val userId: String,
    val method: String,
    val accountNumber: String,
    val label: String
)
