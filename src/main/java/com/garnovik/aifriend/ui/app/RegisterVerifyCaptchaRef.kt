package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

/**
 * Calls the same view model method as VerifyCaptchaAndSendCodeRef, with the same arguments.
 */
internal class RegisterVerifyCaptchaRef(private val viewModel: AIFriendViewModel) : (Int, Int) -> Unit {
    override fun invoke(p0: Int, p1: Int) {
        viewModel.verifyCaptchaAndSendCode(p0, p1)
    }
}
