package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import com.garnovik.aifriend.ui.app.Routes
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AI好友模块对外 ViewModel。
 */
class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState
    internal var sendMessageJob: Job? = null
    /** 导航事件流，发出目标路由。 */
    internal val _navigation = MutableSharedFlow<String>()


    fun loadPersonalities(roleId: Long) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Images already in state are reused, so the repository is only asked when the
                // list is empty.
                val candidates = uiState.value.images.ifEmpty { onboardingRepository.getImages() }
                // matched is null when roleId is not among the candidates.
                val matched = candidates.firstOrNull { it.id == roleId }
                // update may rerun its lambda under concurrent writes, calling getPersonalities
                // again.
                _uiState.update {
                    it.copy(
                        images = candidates,
                        selectedImage = matched,
                        personalities = onboardingRepository.getPersonalities(roleId),
                    )
                }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun selectPersonality(roleId: Long, personality: ImagePersonalityItem) {
        _uiState.update { it.copy(selectedPersonality = personality) }
        viewModelScope.launch {
            // With no replay or buffer, emit waits for active collectors; if none are collecting,
            // the route is dropped.
            _navigation.emit(Routes.naming(roleId, personality.id, personality.name))
        }
    }

    fun saveProfile(
        imageId: Long,
        personalityId: Long,
        personalityName: String,
        displayName: String,
    ) {
        viewModelScope.launch {
            saveProfileCoroutine(imageId, personalityId, personalityName, displayName)
        }
    }

    fun loadCurrentChat() {
        viewModelScope.launch {
            // An existing session skips loading entirely, so the loading flag is never toggled.
            if (uiState.value.currentSession != null) return@launch
            setLoading(true)
            try {
                restoreCurrentChat()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun sendChatMessage(content: String) {
        sendChatMessage(
            rawContent = content,
            messageType = "text",
        )
    }

    /**
     * 以 voice 类型发送已识别的文本及其录音文件。
     */
    private fun sendVoiceChatMessage(content: String, audioFile: File, durationMs: Long) {
        sendChatMessage(
            rawContent = content,
            messageType = "voice",
            audioFile = audioFile,
            durationMs = durationMs,
        )
    }

    /** 发送用户消息；无会话、未确认隐私或内容为空时只删除录音文件。 */
    private fun sendChatMessage(
        rawContent: String,
        messageType: String,
        audioFile: File? = null,
        durationMs: Long = 0L,
    ) {
        val session = uiState.value.currentSession
        // Each early return deletes the recording, so a rejected voice message leaves no file
        // behind.
        if (session == null) {
            audioFile?.delete()
            return
        }
        if (!uiState.value.aiChatPrivacyConfirmed) {
            audioFile?.delete()
            return
        }
        // Content is trimmed before the blank check and sent trimmed, so "  hi " goes out as "hi".
        val safeContent = rawContent.trim()
        if (safeContent.isBlank()) {
            audioFile?.delete()
            return
        }
        // sendMessageJob holds only the latest send; starting another replaces the reference.
        sendMessageJob = viewModelScope.launch {
            sendChatMessageCoroutine(session, safeContent, messageType, audioFile, durationMs)
        }
    }

}
