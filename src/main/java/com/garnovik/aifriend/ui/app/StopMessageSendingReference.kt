/*
 * Wraps stopMessageSending as a bound zero-argument callback, so a stop control can interrupt
 * sending through the view model.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopMessageSendingReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "stopMessageSending",
        "stopMessageSending()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).stopMessageSending()
    }
}
