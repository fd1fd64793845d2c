/*
 * Immutable prompt state: show flag, message, optional active-session details, and pending
 * identifier, pass and country.
 */
package com.example.ui.viewmodel

data class AlreadyLoggedInState(
    val show: Boolean = false,
    val message: String = "",
    val activeIp: String? = null,
    val activeLastActive: Long? = null,
    val pendingIdentifier: String = "",
    val pendingPass: String = "",
    val pendingCountry: String = "+880"
)
