/*
 * Serializable feedback attachment pairing a file id with its URL, both defaulted when absent.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackAttachmentItem(
    val fileId: Long = 0L,
    val url: String = ""
)
