package com.example.data.model

// ── Supported language ────────────────────────────────────────────────────────
data class SupportedLanguage(
    val code: String,
    val name: String,
    val shortLabel: String,
    val flag: String? = null,
    val isDefault: Boolean = false,
)
