/*
 * Serializable outcome of a password change; absent fields decode to false and an empty message.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordResult(
    val success: Boolean = false,
    val message: String = ""
)
