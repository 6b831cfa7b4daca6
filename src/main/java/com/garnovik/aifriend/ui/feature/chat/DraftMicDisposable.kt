/*
 * Cleanup handle returned from a DisposableEffect. When the effect leaves composition or its keys
 * change, dispose passes all seven draft-mic state holders to cleanupDraftMic.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DraftMicDisposable(private val draftRecorderDelegate: MutableState<Any?>,
    private val draftVadWrapperDelegate: MutableState<Any?>,
    private val draftVadSessionDelegate: MutableState<Any?>,
    private val draftMicActiveDelegate: MutableState<Any?>,
    private val draftMicSpeakingDelegate: MutableState<Any?>,
    private val draftMicAwaitingAsrDelegate: MutableState<Any?>,
    private val pendingDraftMicPermissionDelegate: MutableState<Any?>
) : DisposableEffectResult {
    override fun dispose() {
        // The states go in the same order that the sibling draft-mic callbacks use, and that order
        // must match cleanupDraftMic's parameter list.
        return cleanupDraftMic(draftRecorderDelegate, draftVadWrapperDelegate, draftVadSessionDelegate, draftMicActiveDelegate, draftMicSpeakingDelegate, draftMicAwaitingAsrDelegate, pendingDraftMicPermissionDelegate)
    }
}
