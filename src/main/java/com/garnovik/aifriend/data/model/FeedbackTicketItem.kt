/*
 * Holds one feedback ticket, with its report reasons, attachments and replies, as a
 * kotlinx.serialization model.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent; content alone
 * falls back to null rather than an empty value.
 */
@Serializable
data class FeedbackTicketItem(
    val ticketId: Long = 0,
    val ticketNo: String = "",
    val type: String = "",
    val status: String = "",
    val content: String? = null,
    val reportReasons: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
    val attachments: List<FeedbackAttachmentItem> = emptyList(),
    val replies: List<FeedbackReplyItem> = emptyList(),
)
