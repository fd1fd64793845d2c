/*
 * A ticket with its messages, which default to an empty list rather than null.
 */
package com.example.data.model

data class SupportThreadData(
    val ticket: SupportTicket? = null,
    val messages: List<SupportMessage> = emptyList()
)
