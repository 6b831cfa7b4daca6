/*
 * Serializable body for sending one message's content into a chat session.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val sessionId: Long,
    val content: String,
    val source: String = "text",
    val language: String? = null
)
