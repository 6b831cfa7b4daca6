/*
 * Wraps feedback ticket items for serialization; a missing list decodes as empty.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackTicketListResult(
    val items: List<FeedbackTicketItem> = emptyList()
)
