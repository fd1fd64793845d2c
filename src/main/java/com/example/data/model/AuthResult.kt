/*
 * Carries authentication outcome data: the player or agent, wallet, token, expiry and session
 * identifier.
 */
package com.example.data.model

data class AuthResult(
    val user: Player? = null,
    val agent: Player? = null,
    val wallet: Wallet? = null,
    val token: String? = null,
    val expiresAt: Long? = null,
    val sessionId: String? = null,
) {
    /** The user, or the agent when no user is present. */
    val resolvedUser: Player? get() = user ?: agent
}
