/*
 * Serializable send-code result; missing fields decode as a 60-second cooldown and an empty
 * expiry.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendPhoneCodeResult(
    val cooldownSeconds: Int = 60,
    val expiresAt: String = ""
)
