/*
 * Binds openSession as a one-argument function; the descriptor names ChatSessionListItem by its
 * full class path, so the whole list item is passed, not just an id.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSessionReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AIFriendViewModel::class.java,
        "openSession",
        "openSession(Lcom/garnovik/aifriend/data/model/ChatSessionListItem;)V",
        0
    ),
    Function1<ChatSessionListItem, Unit> {
    /**
     * The list item reaches the view model unchanged.
     */
    override fun invoke(session: ChatSessionListItem) {
        (this.receiver as AIFriendViewModel).openSession(session)
    }
}
