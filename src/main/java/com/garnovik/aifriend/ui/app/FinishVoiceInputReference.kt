/*
 * Wraps finishVoiceInput as a bound zero-argument function, the closing counterpart that a voice
 * control can call after starting input.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FinishVoiceInputReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "finishVoiceInput",
        "finishVoiceInput()V",
        0
    ),
    Function0<Unit> {
    /**
     * This simply delegates to the view model.
     */
    override fun invoke() {
        (this.receiver as AIFriendViewModel).finishVoiceInput()
    }
}
