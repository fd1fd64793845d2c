/*
 * Result of sending a support message; every part is nullable and defaults to null.
 */
package com.example.data.model

data class SupportSendResponse(
    val message: SupportMessage? = null,
    val autoReply: SupportMessage? = null,
    val messages: List<SupportMessage>? = null,
    val ticket: SupportTicket? = null
)
