/*
 * Adds a view-model extension that only calls start on its voiceRecorder.
 */
package com.garnovik.aifriend.ui.state

internal fun AIFriendViewModel.startVoiceRecording() {
    voiceRecorder.start()
}
