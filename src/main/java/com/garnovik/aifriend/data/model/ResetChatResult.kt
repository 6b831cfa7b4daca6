/*
 * Serializable outcome of a chat reset, with what was cleared; every field has a default, so JSON
 * missing any key still decodes.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetChatResult(
    val profileId: Long = 0,
    val sessionId: Long = 0,
    val displayName: String = "",
    val messageCountCleared: Int = 0,
    val summaryCleared: Boolean = false,
    val preferenceCleared: Boolean = false,
    val sessionReset: SessionReset = SessionReset(),
)
