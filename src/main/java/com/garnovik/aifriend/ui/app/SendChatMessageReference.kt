/*
 * Binds sendChatMessage as a one-argument function taking the message text, described as a single
 * String parameter with a void result.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SendChatMessageReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AIFriendViewModel::class.java,
        "sendChatMessage",
        "sendChatMessage(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Unit> {
    /**
     * The text is forwarded as is; any blank check happens in the view model.
     */
    override fun invoke(message: String) {
        (this.receiver as AIFriendViewModel).sendChatMessage(message)
    }
}
