/*
 * Packages confirmAiChatPrivacyNotice as a zero-argument callback tied to one view model instance,
 * so the UI can confirm the notice without holding the view model itself.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmAiChatPrivacyNoticeReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "confirmAiChatPrivacyNotice",
        "confirmAiChatPrivacyNotice()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).confirmAiChatPrivacyNotice()
    }
}
