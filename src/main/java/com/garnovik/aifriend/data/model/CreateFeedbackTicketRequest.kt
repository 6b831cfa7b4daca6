/*
 * Feedback ticket request where only type is required; the other fields default to null or empty
 * lists.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFeedbackTicketRequest(
    val type: String,
    val content: String? = null,
    val reportReasons: List<String> = emptyList(),
    val fileIds: List<Long> = emptyList()
)
