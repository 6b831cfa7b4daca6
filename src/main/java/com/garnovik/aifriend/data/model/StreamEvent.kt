/*
 * Streamed event record; only type is required, and the other fields default to null when absent.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamEvent(
    val type: String,
    val index: Int? = null,
    val text: String? = null,
    val data: SendMessageResult? = null,
    val code: String? = null,
    val message: String? = null,
)
