/*
 * Mirrors each stored session into the UI state, discarding one that has a token but no refresh
 * token. When a logged-in state loses its session, voice data and chat state are reset and the
 * user is routed to login.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.local.StoredSession
import com.garnovik.aifriend.data.model.StartDestination
import com.garnovik.aifriend.ui.app.Routes

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionFlowCollector(
    private val viewModel: AIFriendViewModel
) : FlowCollector<StoredSession> {
    override suspend fun emit(value: StoredSession) {
        // A token without a refresh token is an incomplete session; drop it.
        if (value.token.isNotBlank() && value.refreshToken.isBlank()) {
            viewModel.sessionStore.clear()
            return
        }
        // Read before the update below, so a logout is detected as a transition rather than as a
        // state.
        val hadSession = viewModel._uiState.value.isLoggedIn
        // Both tokens must be non-blank; a blank token with a blank refresh token counts as logged
        // out.
        val hasSession = value.token.isNotBlank() && value.refreshToken.isNotBlank()
        viewModel._uiState.update {
            it.copy(
                token = value.token,
                user = value.user,
                isLoggedIn = hasSession,
                wallet = value.wallet,
                lastSession = value.lastSession,
                aiChatPrivacyConfirmed = value.aiChatPrivacyConfirmed
            )
        }
        // The session has ended: reset the chat state and go back to login.
        if (hadSession && !hasSession) {
            viewModel.voiceMessageStore.clear()
            viewModel._uiState.update {
                it.copy(
                    loading = false,
                    startDestination = StartDestination.Login,
                    currentProfile = null,
                    currentSession = null,
                    messages = emptyList(),
                    sendingMessage = false,
                    voiceRecording = false,
                    voiceTranscriptDraft = "",
                    sessions = emptyList()
                )
            }
            // Emitted only on the logged-in to logged-out transition, so repeated empty sessions
            // do not navigate again.
            viewModel._navigation.emit(Routes.Login)
        }
    }
}
