/*
 * Holds an optional reason code and a message for an authentication expiry.
 */
package com.example.data.api

data class AuthExpiredEvent(
    val reasonCode: String?,
    val message: String
)
