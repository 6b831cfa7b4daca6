/*
 * Offers dismissCaptcha as a zero-argument callback bound to one view model, with the name and ()V
 * signature identifying the target method.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissCaptchaReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "dismissCaptcha",
        "dismissCaptcha()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).dismissCaptcha()
    }
}
