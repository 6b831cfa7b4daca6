/*
 * Applies one streamed chat event to the view model's UI state while a message is being sent. A
 * sentence event extends the assistant draft, but only for non-voice sends. A final event puts the
 * finished turn into finalTurn and swaps the pending message for it. For voice sends it also
 * stores the user's recording, then synthesizes and stores a spoken reply while moving the reply's
 * key from the generating set to the playing set. An error event is rethrown as an ApiException.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.LastSessionPayload
import com.garnovik.aifriend.data.model.StreamEvent
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun AIFriendViewModel.handleSendChatStreamEvent(
    event: StreamEvent,
    source: String,
    finalTurn: Ref.ObjectRef<ChatTurn?>,
    audioFile: File?,
    session: LastSessionPayload,
    durationMs: Long,
    trimmed: String,
    pendingId: Long,
    pending: ChatTurn,
) {
    when (event.type) {
        "sentence" -> _uiState.update {
            // For voice sends the draft stays as it is, so streamed sentences only appear for
            // typed input; a null text adds nothing.
            it.copy(assistantDraft = if (source == "voice") it.assistantDraft else it.assistantDraft + event.text.orEmpty())
        }
        "final" -> {
            // A final event with no data is ignored, which leaves finalTurn unset.
            val result = event.data ?: return
            finalTurn.element = result.turn
            val assistantKey = VoiceMessageStore.assistantMessageKey(result.turn.messageId)
            val now = System.currentTimeMillis()
            // The recording is stored under the server's message id only when there is a file and
            // the source is voice; otherwise there is no metadata.
            val sentMetadata = audioFile?.let {
                if (source == "voice") {
                    voiceMessageStore.persist(
                        result.turn.messageId,
                        session.sessionId,
                        it,
                        durationMs,
                        trimmed,
                    )
                } else {
                    null
                }
            }
            _uiState.update {
                it.copy(
                    wallet = result.wallet,
                    messages = it.messages.filterNot { message -> message.messageId == pending.messageId } + result.turn,
                    assistantDraft = "",
                    sendingMessage = false,
                    voiceMessages = it.voiceMessages - pendingId + listOfNotNull(sentMetadata?.let { metadata -> metadata.messageId to metadata }),
                    assistantVoiceGeneratingMessageIds = if (source == "voice" && result.turn.replyContent.isNullOrBlank().not()) {
                        it.assistantVoiceGeneratingMessageIds + assistantKey
                    } else {
                        it.assistantVoiceGeneratingMessageIds
                    },
                )
            }
            val assistantMetadata = if (source == "voice") {
                val replyText = result.turn.replyContent?.trim().orEmpty()
                if (replyText.isBlank()) {
                    null
                } else {
                    try {
                        val synthesized = chatRepository.synthesizeReplyVoice(
                            session.sessionId,
                            replyText,
                            {
                                // This callback moves the key from generating to playing.
                                _uiState.update { state ->
                                    state.copy(
                                        assistantVoiceGeneratingMessageIds = state.assistantVoiceGeneratingMessageIds - assistantKey,
                                        assistantVoicePlayingMessageIds = state.assistantVoicePlayingMessageIds + assistantKey,
                                    )
                                }
                            },
                        )
                        voiceMessageStore.persist(
                            assistantKey,
                            session.sessionId,
                            synthesized.file,
                            synthesized.durationMs,
                            replyText,
                        )
                    } catch (error: ApiException) {
                        // A 401 error is passed up to the caller; any other failure yields null,
                        // so the reply keeps no audio.
                        if (error.statusCode == 401) throw error
                        null
                    } catch (error: Exception) {
                        null
                    }
                }
            } else {
                null
            }
            // Both sets lose this key whether synthesis succeeded, failed or was skipped.
            _uiState.update {
                it.copy(
                    voiceMessages = it.voiceMessages + listOfNotNull(assistantMetadata?.let { metadata -> metadata.messageId to metadata }),
                    assistantVoiceGeneratingMessageIds = it.assistantVoiceGeneratingMessageIds - assistantKey,
                    assistantVoicePlayingMessageIds = it.assistantVoicePlayingMessageIds - assistantKey,
                )
            }
        }
        "error" -> throw ApiException(event.message ?: "发送失败，请重试", 200, event.code)
    }
}
