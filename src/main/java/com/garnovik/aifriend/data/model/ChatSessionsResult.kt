/*
 * Wraps a list of chat session items for serialization; a missing items field decodes as empty.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionsResult(
    val items: List<ChatSessionListItem> = emptyList()
)
