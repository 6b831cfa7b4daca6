/*
 * Adapts handleDraftMicError to a (String) -> Unit callback. It holds the seven draft-mic state
 * holders, so whoever reports the failure supplies only the error message.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

internal class DraftMicErrorCallback(private val draftRecorder: MutableState<Any?>,
    private val draftVadWrapper: MutableState<Any?>,
    private val draftVadSession: MutableState<Any?>,
    private val draftMicActive: MutableState<Any?>,
    private val draftMicSpeaking: MutableState<Any?>,
    private val draftMicAwaitingAsr: MutableState<Any?>,
    private val pendingDraftMicPermission: MutableState<Any?>
) : (String) -> Unit {
    override operator fun invoke(error: String) {
        // The error text is passed last, after all seven states, matching handleDraftMicError's
        // parameter order.
        return handleDraftMicError(draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr, pendingDraftMicPermission, error)
    }
}
