/*
 * Login payload requiring a password, with optional username, identifier or phone fields.
 */
package com.example.data.model

data class LoginRequest(
    val username: String? = null,
    val identifier: String? = null,
    val phone: String? = null,
    val password: String,
    val countryCode: String? = "+880",
    val forceLogout: Boolean = true
)
