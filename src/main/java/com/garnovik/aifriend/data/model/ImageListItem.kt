package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/** 形象列表条目：只带头像等摘要信息。 */
@Serializable
data class ImageListItem(
    val id: Long = 0L,
    val name: String = "",
    val avatarUrl: String = "",
    val description: String? = null,
    val introVideoUrl: String = "",
)
