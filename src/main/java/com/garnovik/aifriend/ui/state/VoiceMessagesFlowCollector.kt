/*
 * Copies each emitted map of voice message metadata, keyed by Long, into the UI state.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.local.VoiceMessageMetadata

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VoiceMessagesFlowCollector(
    private val viewModel: AIFriendViewModel
) : FlowCollector<Map<Long, VoiceMessageMetadata>> {
    override suspend fun emit(value: Map<Long, VoiceMessageMetadata>) {
        // The whole map replaces the previous one; nothing is merged.
        viewModel._uiState.update { it.copy(voiceMessages = value) }
    }
}
