/*
 * Reports a security action's outcome; success defaults to true, and data can carry the user's
 * SecurityStatus.
 */
package com.example.data.model

data class SecurityActionResponse(
    val success: Boolean = true,
    val message: String? = null,
    val error: String? = null,
    val expiresInSeconds: Int? = null,
    val cooldownSeconds: Int? = null,
    val maskedPhone: String? = null,
    val data: SecurityStatus? = null
)
