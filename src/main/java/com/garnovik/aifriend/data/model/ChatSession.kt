/*
 * Chat session record; its defaults let missing keys decode as zero, empty or null.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSession(
    val sessionId: Long = 0,
    val profileId: Long = 0,
    val status: String = "",
    val lastMessageAt: String? = null
)
