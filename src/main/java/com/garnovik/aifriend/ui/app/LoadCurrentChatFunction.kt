/*
 * Wraps the view model in a no-argument callable, so the chat reload can be passed wherever a ()
 * -> Unit is expected.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

/** 函数引用：只转发到 [AIFriendViewModel.loadCurrentChat]。 */
internal class LoadCurrentChatFunction(
    private val viewModel: AIFriendViewModel
) : () -> Unit {
    override fun invoke() = viewModel.loadCurrentChat()
}
