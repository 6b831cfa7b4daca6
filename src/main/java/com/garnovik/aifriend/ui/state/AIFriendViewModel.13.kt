package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.ChatProfile
import com.garnovik.aifriend.data.model.ChatSession
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.ui.app.Routes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    private val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()

    /**
     * No replay: a route emitted while nothing collects is dropped, and the buffer of 2 lets up to
     * two routes wait for a slow collector without suspending the sender.
     */
    private val _navigation = MutableSharedFlow<String>(extraBufferCapacity = 2)
    fun resetCurrentChat() {
        val current = uiState.value.currentSession ?: return
        viewModelScope.launch {
            setLoading(true)
            try {
                chatRepository.reset(current.sessionId)
                // Only the messages are cleared; the profile and the current session stay.
                _uiState.update {
                    it.copy(
                        messages = emptyList()
                    )
                }
                showToast("已重置聊天", "success")
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                // Clears the spinner on failure too.
                setLoading(false)
            }
        }
    }

    fun confirmAiChatPrivacyNotice() {
        viewModelScope.launch {
            try {
                val user = authRepository.confirmAiChatPrivacy()
                _uiState.update { it.copy(user = user, aiChatPrivacyConfirmed = user.aiChatPrivacyConfirmed) }
            } catch (e: Exception) {
                showToast(e.userMessage())
            }
        }
    }

    /**
     * Keeps the stored last session in step with the server: it is saved only when both profile
     * and session come back, otherwise cleared. Returns whether a chat was restored.
     */
    private suspend fun restoreCurrentChat(): Boolean {
        val results = chatRepository.getCurrent(20)
        val profile = results.profile
        val session = results.session
        return if (profile != null && session != null) {
            sessionStore.setLastSession(lastSessionFrom(profile, session))
            setCurrentChat(profile, session, results.messages.items)
            true
        } else {
            sessionStore.clearLastSession()
            false
        }
    }

    private fun setCurrentChat(profile: ChatProfile, session: ChatSession, messages: List<ChatTurn>) {
        _uiState.update {
            it.copy(
                selectedAvatar = profile.image,
                profile = profile,
                currentSession = lastSessionFrom(profile, session),
                messages = messages
            )
        }
    }

    private suspend fun navigateToCurrentChat() {
        // Falls back to the stored last session when no chat is open, and navigates nowhere if
        // neither exists.
        val current = uiState.value.currentSession ?: uiState.value.lastSession ?: return
        _navigation.emit(
            Routes.chat(
                current.imageId,
                current.personalityId,
                current.personalityName,
                current.displayName
            )
        )
    }

    private fun setLoading(loading: Boolean) {
        _uiState.update { it.copy(isLoading = loading) }
    }

    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // Eleven digits, a leading 1, then 3 to 9: "13812345678" passes, "12812345678" fails.
        return phoneNumber.matches(Regex("^1[3-9]\\d{9}$"))
    }

    private fun showToast(message: String, type: String = "error") {
        _uiState.update { it.copy(toast = ToastState(message, type)) }
    }

    fun showInsufficientCreditsDialog() {
        _uiState.update { it.copy(insufficientCredits = true) }
    }

    fun dismissInsufficientCreditsDialog() {
        _uiState.update { it.copy(insufficientCredits = false) }
    }

    // ---- Hardware Device Management ----

    fun loadHardwareDevices() {
        viewModelScope.launch {
            _uiState.update { it.copy(isHardwareDevicesLoading = true) }
            try {
                val devices = hardwareRepository.getDevices()
                _uiState.update { it.copy(hardwareDevices = devices, isHardwareDevicesLoading = false) }
            } catch (error: Exception) {
                // Ends loading in the same update as the toast, using a fixed text when the
                // exception has no message.
                _uiState.update { it.copy(isHardwareDevicesLoading = false, toast = ToastState(error.message ?: "设备列表加载失败")) }
            }
        }
    }

}
