/*
 * No-argument function object that calls dismissCaptcha, the same view model method that
 * DismissCaptchaRef calls.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class RegisterDismissCaptchaRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCaptcha()
    }
}
