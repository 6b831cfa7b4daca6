package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/** 某个形象的人格条目列表。 */
@Serializable
data class ImagePersonalityEnvelope(
    val imageId: Long = 0L,
    val items: List<ImagePersonalityItem> = emptyList(),
)
