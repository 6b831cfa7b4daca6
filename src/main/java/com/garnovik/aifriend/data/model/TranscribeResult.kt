/*
 * Transcription result; both fields have defaults, so either may be missing when decoding.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResult(
    val text: String = "",
    val timestamp: String? = null,
)
