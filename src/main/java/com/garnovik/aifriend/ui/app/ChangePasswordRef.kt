/*
 * Function object that passes a nullable old password, the new password and its confirmation
 * unchanged to AIFriendViewModel.changePassword.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class ChangePasswordRef(private val viewModel: AIFriendViewModel) : (String?, String, String) -> Unit {
    override fun invoke(oldPassword: String?, newPassword: String, confirmPassword: String) {
        viewModel.changePassword(oldPassword, newPassword, confirmPassword)
    }
}
