/*
 * Wraps logout as a zero-argument function bound to one view model, private to this file, so only
 * code here can construct it.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class LogoutReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "logout",
        "logout()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).logout()
    }
}
