/*
 * Serializable slider captcha result; absent fields take defaults, lifetime 180 seconds.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SliderCaptchaVerifyResult(
    val captchaToken: String = "",
    val expiresInSeconds: Int = 180,
)
