package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/** 保存后返回的资料信息与聊天会话 */
@Serializable
data class SaveProfileResult(
    val profile: ChatProfile = ChatProfile(),
    val session: ChatSession = ChatSession(),
)
