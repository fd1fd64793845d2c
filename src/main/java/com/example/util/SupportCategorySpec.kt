/*
 * Holds one support category's id, two labels, icon emoji and accent color.
 */
package com.example.util

data class SupportCategorySpec(
    val id: String,
    val labelBn: String,
    val labelEn: String,
    val iconEmoji: String,
    val accentHex: Long
)
