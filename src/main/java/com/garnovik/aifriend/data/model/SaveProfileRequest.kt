package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/** 保存聊天资料的请求 */
@Serializable
data class SaveProfileRequest(
    val imageId: Long,
    val personalityId: Long,
    val displayName: String,
    val createNew: Boolean = false,     // true=创建新记录
)
