package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.ui.app.Routes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(app: Application) : AndroidViewModel(app) {
    private val sessionStore = SessionStore(app)
    private val _uiState = MutableStateFlow(
        AIFriendUiState(
            soundEffects = sessionStore.soundEffectsEnabled(),
            toast = sessionStore.loadLoginState()?.takeIf { !it.message.isNullOrBlank() }?.message
        )
    )
    /**
     * Up to 8 routes can wait in the buffer while the collector is busy before emit suspends.
     */
    private val _navigation = MutableSharedFlow<String>(extraBufferCapacity = 8)

    fun loadSessions() {
        viewModelScope.launch {
            setLoading(true)
            try {
                _uiState.update { it.copy(sessions = chatRepository.getSessions().items) }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                // Runs on success and failure, so loading never stays on.
                setLoading(false)
            }
        }
    }

    fun openSession(item: ChatSessionListItem) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Saved before the fetch, so the last session is recorded even if loading its
                // messages fails.
                sessionStore.setLastSession(lastSessionFrom(item.profile, item.session))
                // Clear the previous session's messages and paging cursor before fetching, so the
                // old chat never shows under the new session.
                _uiState.update { it.copy(messages = emptyList(), nextMessageCursor = "", messagesHasMore = false) }
                // First page of the session's messages, 20 at a time
                val page = chatRepository.getMessages(item.session.sessionId, 20)
                setCurrentChat(item.profile, item.session, page.items)
                // Navigation happens only after the first page loads; on failure the toast shows
                // and the screen stays put.
                _navigation.emit(
                    Routes.chat(
                        imageId = item.profile.imageId,
                        personalityId = item.profile.personalityId,
                        personalityName = item.profile.personality?.name.orEmpty(),
                        personalityImageUrl = item.profile.displayName
                    )
                )
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

}
