/*
 * Names one security action for a user, with optional phone, code or password.
 */
package com.example.data.model

data class SecurityActionRequest(
    val action: String,
    val userId: String,
    val phone: String? = null,
    val code: String? = null,
    val password: String? = null
)
