package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.StartDestination
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore: SessionStore

    private val _uiState: MutableStateFlow<AIFriendUiState>

    private var appInitializationStarted = false

    fun initializeApp() {
        // Only the first call runs the bootstrap; later calls return even if that run failed.
        if (appInitializationStarted) return
        appInitializationStarted = true
        // Runs alongside the bootstrap and does not wait for it. A failure is ignored and the
        // current URL stays.
        loadPublicEntrySettings()
        viewModelScope.launch {
            setLoading(true)
            // Takes only the current session value and does not keep collecting.
            val session = sessionStore.getSession().first()
            try {
                if (session.token.isBlank() || session.refreshToken.isBlank()) {
                    // A token without a refresh token cannot be resumed, so drop it.
                    if (session.token.isNotBlank()) {
                        sessionStore.clear()
                    }
                    _uiState.update {
                        it.copy(
                            isBootstrapped = true,
                            startDestination = StartDestination.Login
                        )
                    }
                    return@launch
                }
                runCatching { getAuthRepository().refreshMe() }
                    .onSuccess {
                        refreshFeatureFlags()
                        val hasRemoteChat = restoreCurrentChat()
                        if (hasRemoteChat) {
                            _uiState.update {
                                it.copy(
                                    isBootstrapped = true,
                                    startDestination = StartDestination.Chat
                                )
                            }
                        } else {
                            _uiState.update {
                                it.copy(
                                    isBootstrapped = true,
                                    startDestination = StartDestination.Welcome,
                                    hasRemoteChat = false
                                )
                            }
                        }
                    }
                    .onFailure {
                        // Any refreshMe failure drops the stored session and sends the user to
                        // Login.
                        getAuthRepository().logout()
                        _uiState.update {
                            it.copy(
                                isBootstrapped = true,
                                startDestination = StartDestination.Login
                            )
                        }
                    }
            } catch (error: Exception) {
                // Reached only when code inside the success or failure handlers throws, such as
                // restoring the chat or logging out. A failed refreshMe is handled by runCatching.
                showToast(error.userMessage())
                _uiState.update {
                    it.copy(
                        isBootstrapped = true,
                        startDestination = StartDestination.Login
                    )
                }
            } finally {
                // Runs on every path, including the early return to Login, so loading is always
                // cleared.
                setLoading(false)
            }
        }
    }

    private fun loadPublicEntrySettings() {
        viewModelScope.launch {
            runCatching { getAuthRepository().getPublicEntry() }.onSuccess { s ->
                val raw = s.settings["clear_chat_history_video_url"]
                // A missing, empty or whitespace-only value leaves the existing URL unchanged.
                val url = raw?.trim()?.takeIf { it.isNotBlank() }
                if (url != null) {
                    _uiState.update { it.copy(clearChatHistoryVideoUrl = url) }
                }
            }
        }
    }

    private companion object
}
