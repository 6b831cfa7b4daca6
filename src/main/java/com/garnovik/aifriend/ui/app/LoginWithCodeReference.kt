/*
 * Binds loginWithCode as a three-argument function; the arity 3 matches Function3, and the
 * descriptor lists two Strings followed by a boolean (Z).
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginWithCodeReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        AIFriendViewModel::class.java,
        "loginWithCode",
        "loginWithCode(Ljava/lang/String;Ljava/lang/String;Z)V",
        0
    ),
    Function3<String, String, Boolean, Unit> {
    /**
     * Phone number, code and policy acceptance flag are passed on in the same order.
     */
    override fun invoke(phoneNumber: String, code: String, acceptedPolicy: Boolean) {
        (this.receiver as AIFriendViewModel).loginWithCode(phoneNumber, code, acceptedPolicy)
    }
}
