package com.example.data.model

// ── Support Ticket ────────────────────────────────────────────────────────────
data class SupportTicket(
    val id: String,
    val userId: String? = null,
    val guestId: String? = null,
    val username: String? = null,
    val category: String = "DEPOSIT",
    val status: String = "OPEN",
    val unreadUserCount: Int = 0,
    val lastMessageText: String? = null,
    val lastMessageSender: String? = null,
    val lastMessageAt: String? = null,
)
