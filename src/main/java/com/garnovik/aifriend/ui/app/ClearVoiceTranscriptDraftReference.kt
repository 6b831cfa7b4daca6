/*
 * Exposes clearVoiceTranscriptDraft as a bound zero-argument function; the descriptor ()V records
 * no parameters and a void result.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearVoiceTranscriptDraftReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "clearVoiceTranscriptDraft",
        "clearVoiceTranscriptDraft()V",
        0
    ),
    Function0<Unit> {
    /**
     * All work is done by the view model, and this call only routes to it.
     */
    override fun invoke() {
        (this.receiver as AIFriendViewModel).clearVoiceTranscriptDraft()
    }
}
