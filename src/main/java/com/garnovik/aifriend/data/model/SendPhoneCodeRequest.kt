/*
 * Serializable phone-code request carrying the number and captcha token, with scene defaulting to
 * "login".
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendPhoneCodeRequest(
    val phoneNumber: String,
    val captchaToken: String,
    val scene: String = "login"
)
