package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

/**
 * Binds eight state cells to handleDraftMicTranscript so it can be passed as a (String) -> Unit
 * transcript callback.
 */
internal class DraftMicTranscriptCallback(private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>
) : (String) -> Unit {
    override operator fun invoke(transcript: String) {
        return handleDraftMicTranscript(state0, state1, state2, state3, state4, state5, state6, state7, transcript)
    }
}
