/*
 * Pairs a profile with a session and keeps its own nullable lastMessageAt, separate from
 * session.lastMessageAt.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionListItem(
    val profile: ChatProfile = ChatProfile(),
    val session: ChatSession = ChatSession(),
    val lastMessageAt: String? = null
)
