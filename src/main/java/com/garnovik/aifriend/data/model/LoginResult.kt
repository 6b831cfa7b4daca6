/*
 * Holds a login response decoded with kotlinx.serialization; every property has a default, so JSON
 * missing a key still decodes.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * profileId and sessionId default to null, not zero, so a missing id stays distinct from a real
 * value.
 */
@Serializable
data class LoginResult(
    val accessToken: String = "",
    val expiresAt: String = "",
    val refreshToken: String = "",
    val refreshExpiresAt: String = "",
    val user: UserInfo = UserInfo(),
    val hasProfile: Boolean = false,
    val nextAction: String = "",
    val profileId: Long? = null,
    val sessionId: Long? = null
)
