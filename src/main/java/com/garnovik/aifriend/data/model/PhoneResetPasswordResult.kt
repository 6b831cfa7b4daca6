/*
 * Serializable result pairing a success flag with a message string, both required.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneResetPasswordResult(
    val success: Boolean,
    val message: String,
)
