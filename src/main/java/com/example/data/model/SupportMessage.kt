/*
 * One chat message in a support thread, with sender, text, optional timestamp and per-side read
 * flags.
 */
package com.example.data.model

/**
 * Unless given, sender is "USER" and the message counts as read by the user but not by the admin.
 */
data class SupportMessage(
    val id: String,
    val ticketId: String? = null,
    val sender: String = "USER",
    val senderName: String? = null,
    val text: String = "",
    val createdAt: String? = null,
    val readByUser: Boolean = true,
    val readByAdmin: Boolean = false
)
