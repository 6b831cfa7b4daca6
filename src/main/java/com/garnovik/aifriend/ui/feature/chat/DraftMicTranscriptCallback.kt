/*
 * Adapts handleDraftMicTranscript to a (String) -> Unit callback that carries the seven draft-mic
 * state holders plus the input state.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

internal class DraftMicTranscriptCallback(private val draftRecorder: MutableState<Any?>,
    private val draftVadWrapper: MutableState<Any?>,
    private val draftVadSession: MutableState<Any?>,
    private val draftMicActive: MutableState<Any?>,
    private val draftMicSpeaking: MutableState<Any?>,
    private val draftMicAwaitingAsr: MutableState<Any?>,
    private val pendingDraftMicPermission: MutableState<Any?>,
    private val input: MutableState<Any?>
) : (String) -> Unit {
    override operator fun invoke(transcript: String) {
        // input is the one state the error and finished callbacks lack. It sits after the seven
        // mic states and before the transcript.
        return handleDraftMicTranscript(draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr, pendingDraftMicPermission, input, transcript)
    }
}
