/*
 * Invokes the given suspend call once and returns its response unchanged.
 */
package com.example.data.repository

import retrofit2.Response

private suspend fun <T : Any> runResponseCall(call: suspend () -> Response<T>): Response<T> = call()
