/*
 * Describes security settings: threeFactorAuthEnabled defaults to false, and the phone comes raw
 * and masked.
 */
package com.example.data.model

data class SecurityStatus(
    val threeFactorAuthEnabled: Boolean = false,
    val phone: String? = null,
    val maskedPhone: String? = null
)
