/*
 * Holds favorite game ids received under either of two field names.
 */
package com.example.data.model

data class FavoritesSyncData(
    val favoriteGameIds: List<String>? = null,
    val favorites: List<String>? = null,
) {
    /**
     * favoriteGameIds wins whenever it is non-null, even if empty. For example, [] with favorites
     * ["a"] yields an empty set. Blank ids are dropped and duplicates collapse.
     */
    val resolvedIds: Set<String>
        get() = (favoriteGameIds ?: favorites ?: emptyList())
            .filter { it.isNotBlank() }
            .toSet()
}
