package com.example.data.model

// --- Vendor Model ---
data class Vendor(
    val vendorCode: String,
    val vendorName: String,
    val type: String? = null
)
