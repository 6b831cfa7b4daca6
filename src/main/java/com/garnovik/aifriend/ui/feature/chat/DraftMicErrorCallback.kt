package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

/**
 * Binds seven state cells to handleDraftMicError, so it can serve as a (String) -> Unit error
 * callback.
 */
internal class DraftMicErrorCallback(private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>
) : (String) -> Unit {
    override operator fun invoke(error: String) {
        return handleDraftMicError(state0, state1, state2, state3, state4, state5, state6, error)
    }
}
