/*
 * Wraps cancelVoiceInput as a zero-argument function object bound to one view model, so UI code
 * can hand it around as a plain callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelVoiceInputReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "cancelVoiceInput",
        "cancelVoiceInput()V",
        0
    ),
    Function0<Unit> {
    /**
     * The cast throws ClassCastException if the bound receiver is not an AIFriendViewModel.
     */
    override fun invoke() {
        (this.receiver as AIFriendViewModel).cancelVoiceInput()
    }
}
