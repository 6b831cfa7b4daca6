/*
 * Cancels the view model's voice recording through its recorder, returning nothing.
 */
package com.garnovik.aifriend.ui.state

internal suspend fun cancelVoiceInputAction(viewModel: AIFriendViewModel) {
    viewModel.voiceRecorder.cancel()
}
