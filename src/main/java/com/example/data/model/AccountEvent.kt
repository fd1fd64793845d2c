/*
 * Carries an event type with optional player, agent, request and timestamp values.
 */
package com.example.data.model

data class AccountEvent(
    val type: String,
    val playerId: String? = null,
    val agentId: String? = null,
    val requestId: String? = null,
    val timestamp: String? = null
)
