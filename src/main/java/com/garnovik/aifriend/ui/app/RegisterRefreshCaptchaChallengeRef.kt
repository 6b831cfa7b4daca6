/*
 * No-argument function object that calls refreshCaptchaChallenge, the same method
 * RefreshCaptchaChallengeRef forwards to.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class RegisterRefreshCaptchaChallengeRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCaptchaChallenge()
    }
}
