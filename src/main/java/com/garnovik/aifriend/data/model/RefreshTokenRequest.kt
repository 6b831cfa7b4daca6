/*
 * Serializable request holding a single refresh token, which decodes as empty when absent.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String = "",
)
