/*
 * Immutable player record in which only id must be supplied and every other field falls back to a
 * default or null.
 */
package com.example.data.model

data class Player(
    val id: String,
    val username: String? = null,
    val name: String = "",
    val email: String? = null,
    val role: String = "END_USER",
    val parentId: String? = null,
    val geo: String? = null,
    val currency: String = "BDT",
    val status: String = "ACTIVE",
    val phone: String? = null,
    val countryCode: String? = null,
    val createdAt: String? = null,
    val vipLevel: Int? = null
)
