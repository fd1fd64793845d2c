/*
 * Holds a provider name, an ordered list of titles and an optional rule, each with a constructor
 * default.
 */
package com.example.data.model

data class HotPriorityConfig(
    val provider: String? = "Jili",
    val prioritizedTitles: List<String> = listOf("Super Ace", "Wild Ace", "Golden Empire", "Fortune Gems"),
    val rule: String? = null
)
