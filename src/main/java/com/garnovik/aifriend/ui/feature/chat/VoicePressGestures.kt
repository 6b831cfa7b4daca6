/*
 * Press-and-hold handling for the voice control. When neither sending nor transcription is in
 * progress, each press calls startVoicePress with the permission launcher and the pending-start
 * state, then waits for the pointer to lift.
 */
package com.garnovik.aifriend.ui.feature.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.voicePressGestures(sending: Boolean,
    transcribingVoice: Boolean,
    onVoiceEnd: () -> Unit,
    onVoiceCancel: () -> Unit,
    context: Context,
    onVoiceStart: (Boolean) -> Unit,
    recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingVoiceStartDelegate: MutableState<Boolean>
) {
    detectTapGestures(onPress = {
      if (!sending && !transcribingVoice) {
        startVoicePress(context, onVoiceStart, recordAudioPermissionLauncher, pendingVoiceStartDelegate, true)
        // tryAwaitRelease is true on a normal lift and false if the gesture is cancelled, which
        // chooses between onVoiceEnd and onVoiceCancel.
        val completed = tryAwaitRelease()
        if (completed) onVoiceEnd() else onVoiceCancel()
      }
    })
}
