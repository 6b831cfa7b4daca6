/*
 * No-argument function object that forwards each call to refreshCaptchaChallenge on the view
 * model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class RefreshCaptchaChallengeRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCaptchaChallenge()
    }
}
