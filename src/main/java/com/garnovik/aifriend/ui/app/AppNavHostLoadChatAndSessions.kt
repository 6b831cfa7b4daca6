/*
 * Loads the view model's current chat first, then its session list.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal suspend fun loadChatAndSessions(viewModel: AIFriendViewModel) {
    viewModel.loadCurrentChat()
    viewModel.loadSessions()
}
