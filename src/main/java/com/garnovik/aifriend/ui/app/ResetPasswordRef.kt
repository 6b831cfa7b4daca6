/*
 * Function object that takes a ResetPasswordForm and passes it unchanged to the view model's
 * resetPassword method.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import com.garnovik.aifriend.ui.state.ResetPasswordForm

internal class ResetPasswordRef(private val viewModel: AIFriendViewModel) : (ResetPasswordForm) -> Unit {
    override fun invoke(form: ResetPasswordForm) {
        viewModel.resetPassword(form)
    }
}
