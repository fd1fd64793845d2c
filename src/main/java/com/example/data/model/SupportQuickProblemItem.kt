/*
 * Pairs a quick-problem question with an optional canned reply that may arrive under either key
 * spelling.
 */
package com.example.data.model

import com.squareup.moshi.Json

data class SupportQuickProblemItem(
    val question: String,
    val autoReply: String? = null,
    @Json(name = "auto_reply")
    val autoReplySnake: String? = null
) {
    /**
     * Prefers autoReply and falls back to autoReplySnake when the first is null or blank; e.g. " "
     * with "Hi" yields "Hi", and two blanks yield null.
     */
    val resolvedAutoReply: String?
        get() = autoReply?.takeIf { it.isNotBlank() } ?: autoReplySnake?.takeIf { it.isNotBlank() }
}
