package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * 图形验证码挑战结果。
 */
@Serializable
data class SliderCaptchaChallengeResult(
    val challengeId: String = "",
    val sliderWidth: Int = 280,
    val puzzleSize: Int = 42,
    val targetHintX: Int = 0,
    val expiresInSeconds: Int = 180
)
