package com.example.data.model

// ── Auth request models ───────────────────────────────────────────────────────
data class RegisterRequest(
    val username: String,
    val password: String,
    val phone: String? = null,
    val countryCode: String? = "+880",
    val name: String? = null,
    val parentId: String? = null,
)
