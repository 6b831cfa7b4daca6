/*
 * Turns deleteSession into a one-argument function over a session id; the descriptor (J)V marks
 * that id as a primitive long.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteSessionReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AIFriendViewModel::class.java,
        "deleteSession",
        "deleteSession(J)V",
        0
    ),
    Function1<Long, Unit> {
    /**
     * The Long from the Function1 contract is unboxed here when it is passed on.
     */
    override fun invoke(sessionId: Long) {
        (this.receiver as AIFriendViewModel).deleteSession(sessionId)
    }
}
