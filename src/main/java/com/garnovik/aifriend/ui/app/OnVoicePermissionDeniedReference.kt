/*
 * Packages onVoicePermissionDenied as a zero-argument callback, letting a permission prompt report
 * a refusal back to the bound view model.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnVoicePermissionDeniedReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "onVoicePermissionDenied",
        "onVoicePermissionDenied()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).onVoicePermissionDenied()
    }
}
