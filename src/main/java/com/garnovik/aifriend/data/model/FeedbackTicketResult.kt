/*
 * One serializable feedback ticket; absent fields decode as zero or an empty string.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackTicketResult(
    val ticketId: Long = 0,
    val ticketNo: String = "",
    val type: String = "",
    val status: String = "",
    val createdAt: String = ""
)
