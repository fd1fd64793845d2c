/*
 * Request body that pairs the current password with its replacement.
 */
package com.example.data.model

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
