/*
 * Holds an optional IP and last-active value for one device.
 */
package com.example.data.model

data class ActiveDevice(
    val ip: String? = null,
    val lastActive: Long? = null
)
