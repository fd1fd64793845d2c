/*
 * Describes one support category: id, label, and optional English label, icon and colour.
 */
package com.example.data.model

data class SupportCategoryItem(
    val id: String,
    val label: String,
    val labelEn: String? = null,
    val icon: String? = null,
    val color: String? = null
)
