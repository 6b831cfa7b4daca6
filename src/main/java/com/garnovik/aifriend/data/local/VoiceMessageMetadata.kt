/*
 * Links a voice message's message and session ids to its audio file, duration in milliseconds and
 * transcript.
 */
package com.garnovik.aifriend.data.local

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMessageMetadata(
    val messageId: Long,
    val sessionId: Long,
    val filePath: String,
    val durationMs: Long,
    val transcript: String
)
