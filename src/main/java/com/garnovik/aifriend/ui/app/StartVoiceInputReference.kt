/*
 * Turns startVoiceInput into a one-argument function over a boolean (Z) that chooses whether the
 * recording is sent as a voice message.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartVoiceInputReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AIFriendViewModel::class.java,
        "startVoiceInput",
        "startVoiceInput(Z)V",
        0
    ),
    Function1<Boolean, Unit> {
    /**
     * This passes the flag through.
     */
    override fun invoke(sendAsVoiceMessage: Boolean) {
        (this.receiver as AIFriendViewModel).startVoiceInput(sendAsVoiceMessage)
    }
}
