/*
 * Binds loginWithPassword as a three-argument function whose descriptor has the same shape as the
 * code login: two Strings and a boolean.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginWithPasswordReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        AIFriendViewModel::class.java,
        "loginWithPassword",
        "loginWithPassword(Ljava/lang/String;Ljava/lang/String;Z)V",
        0
    ),
    Function3<String, String, Boolean, Unit> {
    /**
     * The acceptedPolicy flag is forwarded as is; any check on it happens in the view model.
     */
    override fun invoke(phoneNumber: String, password: String, acceptedPolicy: Boolean) {
        (this.receiver as AIFriendViewModel).loginWithPassword(phoneNumber, password, acceptedPolicy)
    }
}
