/*
 * Sends one user message through the chat stream and keeps the UI state in step with it. A queued
 * turn, plus voice metadata when a recording is attached, is added under a key made from the
 * negated current time before any network call. Each stream event goes to
 * handleSendChatStreamEvent, which shares streamingAssistantRef with the error path here.
 * Cancellation clears the assistant voice sets and is rethrown. Other failures remove the queued
 * turn, its voice entry and the final turn's voice keys, then show a dialog or toast. The finally
 * block always clears sendMessageJob and the sending flag.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.local.VoiceMessageMetadata
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.LastSessionPayload
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun AIFriendViewModel.streamChatMessage(
    session: LastSessionPayload,
    trimmed: String,
    source: String,
    audioFile: File?,
    durationMs: Long
) {
    // 本地待发送消息以负时间戳作为临时编号，发送失败时据此移除
    val queuedMessageKey = -System.currentTimeMillis()
    // The queued turn carries the temporary key as its id, so the failure path can find it again
    // with filterNot.
    val queuedMessage = ChatTurn(queuedMessageKey, session.sessionId, session.profileId, trimmed, source = source)
    // Voice metadata exists only for recorded input, and it uses the same key so one map removal
    // drops it along with the turn.
    val queuedVoice = if (audioFile != null) {
        VoiceMessageMetadata(queuedMessageKey, session.sessionId, audioFile.absolutePath, durationMs, trimmed)
    } else null
    // The message shows and sendingMessage turns on before the stream opens, so the UI reflects
    // the send at once.
    _uiState.update { state ->
        state.copy(
            messages = state.messages + queuedMessage,
            voiceTranscriptDraft = "",
            sendingMessage = true,
            voiceMessages = if (queuedVoice == null) state.voiceMessages else state.voiceMessages + (queuedMessageKey to queuedVoice)
        )
    }
    // Receives the server's final turn from handleSendChatStreamEvent.
    val streamingAssistantRef = Ref.ObjectRef<ChatTurn?>()
    try {
        chatRepository.streamMessage(session.sessionId, trimmed, source) {
            // The queued key and turn, the recording and the shared Ref all go to the event
            // handler for each event.
            handleSendChatStreamEvent(it, source, streamingAssistantRef, audioFile, session, durationMs, trimmed, queuedMessageKey, queuedMessage)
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
        // The recording is kept once the final turn has stored it.
        if (streamingAssistantRef.element == null) audioFile?.delete()
        // An insufficient-credits error opens its own dialog. Every other error becomes a toast
        // with the error's user message.
        val insufficient = error.isInsufficientCredits()
        if (insufficient) showInsufficientCreditsDialog() else showToast(error.userMessage())
        // The queued user message is removed even if the assistant turn already ended. Only that
        // turn's voice keys are dropped.
        _uiState.update {
            // A send started at t ms has the key -t, so only that one turn is filtered out.
            it.copy(
                messages = it.messages.filterNot { turn -> turn.messageId == queuedMessageKey },
                voiceMessages = it.voiceMessages - queuedMessageKey,
                assistantVoiceGeneratingMessageIds = if (streamingAssistantRef.element == null) {
                    it.assistantVoiceGeneratingMessageIds
                } else {
                    // The voice sets are keyed by VoiceMessageStore.assistantMessageKey of the
                    // turn's messageId, not by the raw id.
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
        // The finally block also runs after the cancellation rethrow, so the draft and the sending
        // flag are reset on every exit.
        _uiState.update { it.copy(voiceTranscriptDraft = "", sendingMessage = false) }
    }
}
