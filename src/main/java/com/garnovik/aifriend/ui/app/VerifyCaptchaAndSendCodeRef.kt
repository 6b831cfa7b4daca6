/*
 * Two-Int function object that forwards sliderX and then durationMs to verifyCaptchaAndSendCode,
 * the same call RegisterVerifyCaptchaRef makes.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class VerifyCaptchaAndSendCodeRef(private val viewModel: AIFriendViewModel) : (Int, Int) -> Unit {
    override fun invoke(sliderX: Int, durationMs: Int) {
        viewModel.verifyCaptchaAndSendCode(sliderX, durationMs)
    }
}
