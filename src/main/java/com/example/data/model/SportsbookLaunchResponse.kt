/*
 * Carries the result of a sportsbook launch; success defaults to true, so it can be true while
 * error is set.
 */
package com.example.data.model

data class SportsbookLaunchResponse(
    val success: Boolean = true,
    val provider: String? = null,
    val authenticated: Boolean? = null,
    val userId: String? = null,
    val sessionToken: String? = null,
    val launchUrl: String? = null,
    val theme: String? = null,
    val error: String? = null
)
