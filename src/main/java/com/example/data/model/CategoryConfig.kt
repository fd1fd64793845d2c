/*
 * Describes a category tab with English and Bengali names, and picks one of them from a language
 * code.
 */
package com.example.data.model

data class CategoryConfig(
    val id: String,
    val tabEn: String, // Tab English name
    val tabBn: String, // Tab Bengali name
    val titleEn: String? = null, // Full English title
    val titleBn: String? = null  // Full Bengali title
) {
    // Helper to get appropriate tab name based on language choice
    fun getLabel(lang: String): String {
        // Case-insensitive prefix test, so "bn", "BN" and "bn-BD" all pick Bengali, while any
        // other code, including an empty one, gives English.
        val isBn = lang.lowercase().startsWith("bn")
        return if (isBn) tabBn else tabEn
    }

    // Helper to get appropriate full title based on language choice
    fun getTitle(lang: String): String {
        val isBn = lang.lowercase().startsWith("bn")
        // A missing full title falls back to the tab name in the same language; for example, a
        // null titleBn gives tabBn.
        return if (isBn) (titleBn ?: tabBn) else (titleEn ?: tabEn)
    }
}
