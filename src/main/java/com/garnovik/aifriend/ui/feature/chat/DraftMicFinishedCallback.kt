package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

/**
 * Binds seven state cells to handleDraftMicFinished as a no-argument callback, passed in the
 * handler's parameter order.
 */
internal class DraftMicFinishedCallback(private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>
) : () -> Unit {
    override operator fun invoke() {
        return handleDraftMicFinished(state0, state1, state2, state3, state4, state5, state6)
    }
}
