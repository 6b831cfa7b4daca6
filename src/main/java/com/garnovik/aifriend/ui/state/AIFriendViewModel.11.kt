package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.ui.app.Routes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val voiceMessageStore = VoiceMessageStore(application.applicationContext)
    private val sessionStore = SessionStore(application.applicationContext)

    private val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()

    private val _navigation = MutableSharedFlow<String>(extraBufferCapacity = 4)

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val repository = getChatRepository()

                val result = repository.deleteSession(sessionId)

                // Local voice messages are removed only after the server delete returns; if that
                // call throws, they are kept.
                voiceMessageStore.deleteSession(sessionId)

                // Reloaded only after the delete succeeds, so the list no longer holds the deleted
                // session and can supply a fallback.
                val sessions = getChatRepository().getSessions().items

                // Only switch away when the deleted session is the one currently shown or remembered.
                val wasOpen = uiState.value.currentSession?.sessionId == sessionId ||
                    uiState.value.lastSession?.sessionId == sessionId

                _uiState.update { it.copy(sessionItems = sessions) }

                if (wasOpen) {
                    // Prefer the session the delete result names; otherwise fall back to the first
                    // one left.
                    val next = result.next ?: sessions.firstOrNull()
                    if (next != null) {
                        openSessionAfterDelete(next)
                    } else {
                        // No session left: forget the remembered one and reset the chat state
                        // before leaving for the role list.
                        sessionStore.clearLastSession()
                        _uiState.update {
                            it.copy(
                                currentSession = null,
                                currentProfile = null,
                                knowledgeStatusMessage = null,
                                currentMessages = emptyList(),
                                sessionTokenId = "",
                                isSending = false
                            )
                        }
                        _navigation.emit("role-list")
                    }
                }
            } catch (e: Exception) {
                // Errors from opening the next session land here too; finally still clears
                // loading.
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    @Throws(ApiException::class, IOException::class)
    private suspend fun openSessionAfterDelete(item: ChatSessionListItem) {
        // Stored before the messages load, so if loading throws, the remembered session already
        // points away from the deleted one.
        sessionStore.setLastSession(lastSessionFrom(item.profile, item.session))
        // Clear the old chat first so the deleted session's messages never show under the next
        // profile.
        _uiState.update {
            it.copy(
                currentMessages = emptyList(),
                sessionTokenId = "",
                isSending = false
            )
        }
        val repository = getChatRepository()
        setCurrentChat(
            profile = item.profile,
            session = item.session,
            messages = repository.getMessages(item.session.sessionId, 20).items
        )
        _navigation.emit(
            Routes.chat(
                imageId = item.profile.imageId,
                personalityId = item.profile.personalityId,
                personalityName = item.profile.personality?.name.orEmpty(),
                displayName = item.profile.displayName
            )
        )
    }
}
