/*
 * Binds deleteCurrentAccount as a zero-argument function, private to this file, with the arity 0
 * given to the base class matching Function0.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteCurrentAccountReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "deleteCurrentAccount",
        "deleteCurrentAccount()V",
        0
    ),
    Function0<Unit> {
    /**
     * Whatever the deletion does is left entirely to the view model.
     */
    override fun invoke() {
        (this.receiver as AIFriendViewModel).deleteCurrentAccount()
    }
}
