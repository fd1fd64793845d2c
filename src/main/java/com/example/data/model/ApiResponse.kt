/*
 * Wraps an optional typed payload with a success flag, which defaults to true, plus error details.
 */
package com.example.data.model

data class ApiResponse<T>(
    val success: Boolean = true,
    val data: T? = null,
    val message: String? = null,
    val error: String? = null,
    val errorCode: String? = null,
    val code: String? = null,
    val count: Int? = null,
    val activeDevice: ActiveDevice? = null
)
