/*
 * Holds a failed call's status, message, optional error code and active-device details.
 */
package com.example.data.api

/**
 * errorMessage is also passed on as the Exception's own message.
 */
class ApiException(
    val statusCode: Int,
    val errorMessage: String,
    val errorCode: String? = null,
    val activeDeviceIp: String? = null,
    val activeDeviceLastActive: Long? = null
) : Exception(errorMessage)
