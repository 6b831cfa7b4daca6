/*
 * Generic serializable envelope for typed data; missing fields default to false, empty strings or
 * null.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val code: String = "",
    val message: String = "",
    val data: T? = null
)
