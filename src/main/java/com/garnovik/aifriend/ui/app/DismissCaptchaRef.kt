/*
 * No-argument function object that forwards each call to the view model's dismissCaptcha.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class DismissCaptchaRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCaptcha()
    }
}
