/*
 * Binds verifyCaptchaAndSendCode as a two-argument function; the descriptor (II)V means two
 * primitive ints, the slider position and the gesture duration in milliseconds.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VerifyCaptchaReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        AIFriendViewModel::class.java,
        "verifyCaptchaAndSendCode",
        "verifyCaptchaAndSendCode(II)V",
        0
    ),
    Function2<Int, Int, Unit> {
    /**
     * Both Int values are unboxed and passed in order, x first.
     */
    override fun invoke(sliderX: Int, durationMs: Int) {
        (this.receiver as AIFriendViewModel).verifyCaptchaAndSendCode(sliderX, durationMs)
    }
}
