/*
 * Serializable result of deleting a chat session; absent fields decode to 0 and null.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteChatSessionResult(
    val deletedSessionId: Long = 0L,
    val next: ChatSessionListItem? = null
)
