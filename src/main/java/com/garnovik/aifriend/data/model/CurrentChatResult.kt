/*
 * Serializable result in which profile and session default to null and messages to MessagePage(),
 * so missing JSON fields still decode.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrentChatResult(
    val profile: ChatProfile? = null,
    val session: ChatSession? = null,
    val messages: MessagePage = MessagePage()
)
