/*
 * Function object that takes a ChatSessionListItem and hands it unchanged to the view model's
 * openSession.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class OpenSessionRef(private val viewModel: AIFriendViewModel) : (ChatSessionListItem) -> Unit {
    override fun invoke(session: ChatSessionListItem) {
        viewModel.openSession(session)
    }
}
