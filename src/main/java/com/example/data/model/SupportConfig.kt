/*
 * Groups the support contact channels, an optional enabled flag, a polling interval, the category
 * list and quick problems keyed by string.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class SupportConfig(
    val telegram: String = "https://t.me/ExampleSupport",
    val whatsapp: String = "",
    val email: String = "",
    val enabled: Boolean? = null,
    val pollIntervalMs: Long? = null,
    val categories: List<SupportCategoryItem>? = null,
    @Json(name = "quick_problems_and_auto_replies")
    val quickProblemsAndAutoReplies: Map<String, List<SupportQuickProblemItem>>? = null
)
