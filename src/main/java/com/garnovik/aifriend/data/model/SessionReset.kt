package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * 会话重置信息。
 */
@Serializable
data class SessionReset(
    val reusedSessionId: Long = 0L,
    val lastMessageAt: String? = null,
    val nextSeqNo: Long = 0L
)
