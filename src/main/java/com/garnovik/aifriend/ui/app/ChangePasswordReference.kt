/*
 * Binds changePassword on one view model as a three-argument function, visible only inside this
 * file, passing the old, new and confirmation passwords straight through.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChangePasswordReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        AIFriendViewModel::class.java,
        "changePassword",
        "changePassword(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        0
    ),
    Function3<String?, String, String, Unit> {
    /**
     * oldPassword stays nullable and is handed on unchanged, even though the descriptor lists all
     * three parameters as String.
     */
    override fun invoke(
        oldPassword: String?,
        newPassword: String,
        confirmPassword: String
    ) {
        (this.receiver as AIFriendViewModel).changePassword(oldPassword, newPassword, confirmPassword)
    }
}
