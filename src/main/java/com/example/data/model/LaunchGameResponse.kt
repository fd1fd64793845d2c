/*
 * Result of a launch; success defaults to true, while the URL, session, codes and error default to
 * null.
 */
package com.example.data.model

data class LaunchGameResponse(
    val success: Boolean = true,
    val launchUrl: String? = null,
    val sessionId: String? = null,
    val vendorCode: String? = null,
    val gameCode: String? = null,
    val error: String? = null
)
