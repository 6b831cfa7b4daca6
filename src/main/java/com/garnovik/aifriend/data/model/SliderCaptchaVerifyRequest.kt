package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * 提交的数据模型
 */
@Serializable
data class SliderCaptchaVerifyRequest(
    // 1. 挑战ID
    val challengeId: String,

    // 2. 用户拖动的 X 轴最终坐标值
    val sliderX: Int,

    // 3. 用户从按下到松开所用的毫秒数
    val durationMs: Int,

    // 4. 登录手机号
    val phoneNumber: String,

    // 5. 验证场景
    val scene: String = "login"
)
