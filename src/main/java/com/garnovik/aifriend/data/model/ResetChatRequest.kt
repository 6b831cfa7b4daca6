/*
 * Serializable payload naming, by numeric ID, the chat session to reset.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetChatRequest(
    val sessionId: Long,
)
