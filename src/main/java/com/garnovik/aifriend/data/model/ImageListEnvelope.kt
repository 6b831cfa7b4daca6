package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageListEnvelope(
    val items: List<ImageListItem> = emptyList(),
)
