/*
 * A page of chat turns and its paging cursor; every field has a default, so absent keys still
 * decode.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagePage(
    val items: List<ChatTurn> = emptyList(),
    val pageSize: Int = 0,
    val hasMore: Boolean = false,
    val nextBeforeSeqNo: Long? = null,
)
