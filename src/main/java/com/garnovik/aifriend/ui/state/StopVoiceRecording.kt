/*
 * Stops the view model's voice recording and returns the recorder's result.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.util.VoiceRecordResult

internal suspend fun stopVoiceRecording(viewModel: AIFriendViewModel): VoiceRecordResult = viewModel.voiceRecorder.stop()
