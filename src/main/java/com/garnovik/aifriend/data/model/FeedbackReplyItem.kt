/*
 * Serializable reply record with id, sender type, text, timestamp string and attachment items.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so keys missing from input decode to zero, empty strings or an empty
 * list.
 */
@Serializable
data class FeedbackReplyItem(
    val replyId: Long = 0,
    val senderType: String = "",
    val content: String = "",
    val createdAt: String = "",
    val attachments: List<FeedbackAttachmentItem> = emptyList()
)
