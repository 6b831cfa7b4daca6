/*
 * Serializable speech-synthesis request: the text to speak, plus an optional voice, speech rate
 * and session id.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TtsSynthesizeRequest(
    val text: String = "",
    val voice: String? = null,
    val speechRate: Double? = null,
    val sessionId: Long? = null
)
