package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.local.VoiceMessageMetadata
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatStreamEvent
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.LastSessionPayload
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AIFriendViewModel.sendChatMessageLambda(
    session: LastSessionPayload,
    trimmed: String,
    source: String,
    audioFile: File?,
    durationMs: Long
) {
    // 本地待发送消息以负时间戳作为临时编号，发送失败时据此移除
    val queuedMessageKey = -System.currentTimeMillis()
    val queuedMessage = ChatTurn(queuedMessageKey, session.sessionId, session.profileId, trimmed, source = source, createdAt = Long.MAX_VALUE, assistantAudioUrl = "")
    val queuedVoice = if (audioFile != null) {
        VoiceMessageMetadata(queuedMessageKey, session.sessionId, audioFile.absolutePath, durationMs, trimmed)
    } else null
    _uiState.update { state ->
        state.copy(
            messages = state.messages + queuedMessage,
            inputText = "",
            isSending = true,
            voiceMessages = if (queuedVoice == null) state.voiceMessages else state.voiceMessages + (queuedMessageKey to queuedVoice)
        )
    }
    // Carries the assistant turn between stream events. Each callback starts from it and must
    // write its copy back.
    val streamingAssistantRef = Ref.ObjectRef<ChatTurn?>()
    try {
        chatRepository.streamMessage(session.sessionId, trimmed, source) {
            var streamingAssistantTurn = streamingAssistantRef.element
            when (it.type) {
                ChatStreamEvent.ASSISTANT_START -> {
                    if (it.assistantMessage != null) {
                        // The audio URL is blanked while streaming. The end event's message is
                        // used unchanged.
                        streamingAssistantTurn = it.assistantMessage.copy(assistantAudioUrl = "")
                    }
                }
                ChatStreamEvent.ASSISTANT_DELTA -> {
                    val delta = it.delta
                    if (!delta.isNullOrEmpty()) {
                        val current = streamingAssistantTurn
                        // A delta that arrives before ASSISTANT_START starts a placeholder turn
                        // with messageId Long.MAX_VALUE. Null or empty deltas are ignored.
                        streamingAssistantTurn = current?.copy(content = (current.content) + (delta))
                            ?: ChatTurn(
                                messageId = Long.MAX_VALUE,
                                sessionId = session.sessionId,
                                profileId = session.profileId,
                                content = delta,
                                assistantAudioUrl = ""
                            )
                    }
                }
                ChatStreamEvent.ASSISTANT_END -> {
                    // The turn only joins messages here, at the end, because deltas never touch UI
                    // state. Its key is added to both the generating and playing sets.
                    withContext(Dispatchers.Main) {
                        // A final message from the server replaces the streamed text. Without one,
                        // the accumulated turn is kept.
                        streamingAssistantTurn = it.assistantMessage ?: streamingAssistantTurn
                        _uiState.update { state ->
                            val playingAssistantTurn = streamingAssistantTurn
                            state.copy(
                                messages = state.messages +
                                    if (playingAssistantTurn == null) {
                                        emptyList()
                                    } else {
                                        listOf(playingAssistantTurn)
                                    },
                                assistantVoiceGeneratingMessageIds = if (playingAssistantTurn == null) {
                                    state.assistantVoiceGeneratingMessageIds
                                } else {
                                    state.assistantVoiceGeneratingMessageIds +
                                        VoiceMessageStore.assistantMessageKey(playingAssistantTurn.messageId)
                                },
                                assistantVoicePlayingMessageIds = if (playingAssistantTurn == null) {
                                    state.assistantVoicePlayingMessageIds
                                } else {
                                    state.assistantVoicePlayingMessageIds +
                                        VoiceMessageStore.assistantMessageKey(playingAssistantTurn.messageId)
                                }
                            )
                        }
                        // The write-back happens inside this block, so the write-back below skips
                        // ASSISTANT_END.
                        streamingAssistantRef.element = streamingAssistantTurn
                    }
                }
            }
            if (it.type != ChatStreamEvent.ASSISTANT_END) {
                withContext(Dispatchers.Main) { streamingAssistantRef.element = streamingAssistantTurn }
            }
        }
    } catch (error: Exception) {
        // Coroutine cancellation lands here too. All voice sets are cleared and the error is
        // rethrown, leaving the queued message in place.
        if (error is CancellationException) {
            _uiState.update {
                it.copy(
                    assistantVoiceGeneratingMessageIds = emptySet(),
                    assistantVoicePlayingMessageIds = emptySet()
                )
            }
            throw error
        }
        // The recording is kept once any assistant turn has been recorded.
        if (streamingAssistantRef.element == null) audioFile?.delete()
        val insufficient = error.isInsufficientCredits()
        if (insufficient) showInsufficientCreditsDialog() else showToast(error.userMessage())
        // The queued user message is removed even if the assistant turn already ended. Only that
        // turn's voice keys are dropped.
        _uiState.update {
            it.copy(
                messages = it.messages.filterNot { turn -> turn.messageId == queuedMessageKey },
                voiceMessages = it.voiceMessages - queuedMessageKey,
                assistantVoiceGeneratingMessageIds = if (streamingAssistantRef.element == null) {
                    it.assistantVoiceGeneratingMessageIds
                } else {
                    it.assistantVoiceGeneratingMessageIds -
                        VoiceMessageStore.assistantMessageKey(streamingAssistantRef.element!!.messageId)
                },
                assistantVoicePlayingMessageIds = if (streamingAssistantRef.element == null) {
                    it.assistantVoicePlayingMessageIds
                } else {
                    it.assistantVoicePlayingMessageIds -
                        VoiceMessageStore.assistantMessageKey(streamingAssistantRef.element!!.messageId)
                }
            )
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        sendMessageJob = null
        _uiState.update { it.copy(inputText = "", isSending = false) }
    }
}
