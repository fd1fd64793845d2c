/*
 * Carries support text with optional user or guest identity fields; only text lacks a default, and
 * category defaults to DEPOSIT.
 */
package com.example.data.model

data class SendSupportMessageRequest(
    val userId: String? = null,
    val username: String? = null,
    val userPhone: String? = null,
    val guestId: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val category: String = "DEPOSIT",
    val text: String
)
