/*
 * Holds language switcher display settings, with defaults: enabled, "en", no locations, "pill".
 */
package com.example.data.model

data class SwitcherUi(
    val enabled: Boolean = true,
    val default: String = "en",
    val displayLocations: List<String> = emptyList(),
    val toggleType: String = "pill",
)
