package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

/**
 * Only the first argument may be null; all three are forwarded in order.
 */
internal class ChangePasswordRef(private val viewModel: AIFriendViewModel) : (String?, String, String) -> Unit {
    override fun invoke(p0: String?, p1: String, p2: String) {
        viewModel.changePassword(p0, p1, p2)
    }
}
