package com.example.ui.viewmodel

// --- Toast Helper ---
data class ToastMessage(
    val id: Long = System.currentTimeMillis(),
    val message: String,
    val isError: Boolean = false
)
