/*
 * No-argument callback that forwards the seven draft-mic state holders to handleDraftMicFinished,
 * so whoever signals completion needs no access to that state.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

internal class DraftMicFinishedCallback(private val draftRecorder: MutableState<Any?>,
    private val draftVadWrapper: MutableState<Any?>,
    private val draftVadSession: MutableState<Any?>,
    private val draftMicActive: MutableState<Any?>,
    private val draftMicSpeaking: MutableState<Any?>,
    private val draftMicAwaitingAsr: MutableState<Any?>,
    private val pendingDraftMicPermission: MutableState<Any?>
) : () -> Unit {
    override operator fun invoke() {
        // The state order matches the error and transcript callbacks.
        return handleDraftMicFinished(draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr, pendingDraftMicPermission)
    }
}
