/*
 * Suspending invoke operator that forwards to loadCurrentChat, so it can only be called from a
 * coroutine or suspend function.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LoadCurrentChatLambda(private val viewModel: AIFriendViewModel) {
    suspend operator fun invoke() {
        viewModel.loadCurrentChat()
    }
}
