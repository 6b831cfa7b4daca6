/*
 * Exposes refreshCaptchaChallenge under a shorter class name as a bound zero-argument function,
 * with the target resolved by the name and ()V signature.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCaptchaReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "refreshCaptchaChallenge",
        "refreshCaptchaChallenge()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).refreshCaptchaChallenge()
    }
}
