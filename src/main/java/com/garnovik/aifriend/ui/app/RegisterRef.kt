/*
 * Function object that takes a RegisterForm and passes it unchanged to the view model's register
 * method.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import com.garnovik.aifriend.ui.state.RegisterForm

internal class RegisterRef(private val viewModel: AIFriendViewModel) : (RegisterForm) -> Unit {
    override fun invoke(form: RegisterForm) {
        viewModel.register(form)
    }
}
