/*
 * Wraps resetCurrentChat as a zero-argument function bound to one view model, so a reset action
 * can be passed to UI code as a plain callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetCurrentChatReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "resetCurrentChat",
        "resetCurrentChat()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).resetCurrentChat()
    }
}
