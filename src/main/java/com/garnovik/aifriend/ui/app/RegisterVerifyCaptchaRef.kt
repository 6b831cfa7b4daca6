/*
 * Two-Int function object that passes sliderX and then durationMs to verifyCaptchaAndSendCode,
 * exactly as VerifyCaptchaAndSendCodeRef does.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class RegisterVerifyCaptchaRef(private val viewModel: AIFriendViewModel) : (Int, Int) -> Unit {
    override fun invoke(sliderX: Int, durationMs: Int) {
        viewModel.verifyCaptchaAndSendCode(sliderX, durationMs)
    }
}
