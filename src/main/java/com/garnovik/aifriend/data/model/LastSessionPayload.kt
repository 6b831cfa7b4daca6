/*
 * Holds the ids, names and last message time of a session as a kotlinx-serializable value.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing a key decodes to 0, an empty string or null.
 */
@Serializable
data class LastSessionPayload(
    val sessionId: Long = 0,
    val profileId: Long = 0,
    val imageId: Long = 0,
    val personalityId: Long = 0,
    val personalityName: String = "",
    val displayName: String = "",
    val lastMessageAt: String? = null,
)
