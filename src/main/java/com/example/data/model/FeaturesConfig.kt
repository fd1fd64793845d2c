/*
 * On/off switches for casino, sportsbook, deposit and withdrawal, each enabled by default.
 */
package com.example.data.model

data class FeaturesConfig(
    val casino: Boolean = true,
    val sportsbook: Boolean = true,
    val deposit: Boolean = true,
    val withdrawal: Boolean = true
)
