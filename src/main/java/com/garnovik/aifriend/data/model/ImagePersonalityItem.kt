/*
 * Serializable record of one personality: numeric id, name, and optional description, voice and
 * intro-video address.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class ImagePersonalityItem(
    val id: Long = 0,
    val name: String = "",
    val description: String? = null,
    val ttsVoice: String? = null,
    val introVideoUrl: String? = null
)
