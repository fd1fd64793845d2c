/*
 * A vendor entry for the home screen; the logo is optional and the game count defaults to zero.
 */
package com.example.data.model

data class HomeVendorItem(
    val code: String,
    val name: String,
    val gameCount: Int = 0,
    val logoUrl: String? = null
)
