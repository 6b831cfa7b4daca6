/*
 * Serializable chat profile that refers to an image and a personality by id, with their full items
 * optional and null by default.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatProfile(
    val profileId: Long = 0L,
    val imageId: Long = 0L,
    val personalityId: Long = 0L,
    val displayName: String = "",
    val image: ImageListItem? = null,
    val personality: ImagePersonalityItem? = null
)
