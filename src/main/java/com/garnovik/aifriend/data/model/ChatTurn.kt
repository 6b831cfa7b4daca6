/*
 * Serializable record of one message and its optional reply text and time; every field has a
 * default, so decoding tolerates absent fields.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatTurn(
    val messageId: Long = 0,
    val sessionId: Long = 0,
    val profileId: Long = 0,
    val content: String = "",
    val replyContent: String? = null,
    val source: String? = null,
    val seqNo: Long = 0,
    val createdAt: String = "",
    val replyCreatedAt: String? = null
)
