package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.util.VoiceRecordResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()
    private var sendMessageJob: Job? = null
    private var voiceCaptureMode = VoiceCaptureMode.Draft

    fun startVoiceInput(sendAsVoiceMessage: Boolean) {
        val snapshot = _uiState.value
        if (!snapshot.aiChatPrivacyConfirmed || snapshot.voiceRecording || snapshot.transcribingVoice || snapshot.sendingMessage) {
            return
        }
        // Read later by finishVoiceInput. The guard above rejects new starts while recording or
        // transcribing, so the mode cannot change mid-capture.
        voiceCaptureMode = if (sendAsVoiceMessage) VoiceCaptureMode.Message else VoiceCaptureMode.Draft
        // Set before the IO call so a second tap is rejected by the guard while recording is still
        // starting.
        _uiState.update { it.copy(voiceRecording = true) }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    getChatRepository().startVoiceRecording()
                }
            } catch (e: Exception) {
                showToast(e.userMessage())
                // Clearing the flag after a failed start lets the user try again.
                _uiState.update { it.copy(voiceRecording = false) }
            }
        }
    }

    fun finishVoiceInput() {
        if (!_uiState.value.voiceRecording) return
        viewModelScope.launch {
            // Kept outside the try so the catch can delete the recorded file if transcription or
            // sending throws.
            var recordResult: VoiceRecordResult? = null
            // Moving to transcribing keeps startVoiceInput and another finish call blocked until
            // the finally block runs.
            _uiState.update { it.copy(voiceRecording = false, transcribingVoice = true) }
            try {
                val result = withContext(Dispatchers.IO) {
                    getChatRepository().finishVoiceRecordingResult()
                }
                recordResult = result
                // Recordings shorter than 600 ms are discarded
                if (result.durationMs < 600) {
                    result.file.delete()
                    showToast("说话时间太短")
                    return@launch
                }
                val text = getChatRepository().transcribeVoice(result.file)
                if (text.isBlank()) {
                    result.file.delete()
                    showToast("没有识别到语音内容")
                    return@launch
                }
                // Draft mode only needs the text, so the file is deleted here. Message mode passes
                // the file on to sendVoiceChatMessage.
                when (voiceCaptureMode) {
                    VoiceCaptureMode.Draft -> {
                        result.file.delete()
                        _uiState.update { it.copy(chatInput = text) }
                    }
                    VoiceCaptureMode.Message -> sendVoiceChatMessage(text, result.file, result.durationMs)
                }
            } catch (e: Exception) {
                recordResult?.file?.delete()
                showToast(e.userMessage())
            } finally {
                // This runs on every path, including the early returns, so voice input is never
                // left locked.
                _uiState.update { it.copy(transcribingVoice = false) }
            }
        }
    }

    fun cancelVoiceInput() {
        if (!_uiState.value.voiceRecording) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                getChatRepository().cancelVoiceInput()
            }
            _uiState.update { it.copy(voiceRecording = false, transcribingVoice = false) }
        }
    }

    fun stopMessageSending() {
        getChatRepository().stopCurrentSynthesis()
        sendMessageJob?.cancel()
        sendMessageJob = null
        _uiState.update {
            it.copy(
                playbackLoading = emptySet(),
                synthesizingMessageIds = emptySet()
            )
        }
    }

    fun onVoicePermissionDenied() {
        showToast("需要麦克风权限才能使用按住说话")
    }

    fun clearVoiceTranscriptDraft() {
        _uiState.update { it.copy(chatInput = "") }
    }

    private enum class VoiceCaptureMode {
        Draft,
        Message
    }

}
