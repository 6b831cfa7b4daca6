/*
 * Error type carrying an HTTP status and an optional string code.
 */
package com.garnovik.aifriend.data.api

class ApiException(
    override val message: String,
    val statusCode: Int,
    val code: String? = null
) : Exception(message)
