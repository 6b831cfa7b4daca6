/*
 * No-argument function object that forwards each call to resetCurrentChat on the view model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class ResetCurrentChatRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resetCurrentChat()
    }
}
