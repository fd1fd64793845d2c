/*
 * Maintenance switch with a user-facing message, disabled by default.
 */
package com.example.data.model

data class MaintenanceConfig(
    val enabled: Boolean = false,
    val message: String = "We are upgrading our systems. Please check back shortly."
)
