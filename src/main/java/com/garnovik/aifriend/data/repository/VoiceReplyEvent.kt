/*
 * Models every kind of event a voice reply stream can emit as one sealed type, so a when over it
 * can cover each case, including Unknown, without an else branch.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.model.WalletBalance

sealed interface VoiceReplyEvent {
    data object Open : VoiceReplyEvent
    data object AudioStart : VoiceReplyEvent
    data object Closed : VoiceReplyEvent
    /**
     * The code defaults to null when an error carries only a message.
     */
    data class Error(val message: String, val code: String? = null) : VoiceReplyEvent
    data class Final(val wallet: WalletBalance?) : VoiceReplyEvent
    data class TextDelta(val text: String) : VoiceReplyEvent
    data class FillerWords(val words: List<String>) : VoiceReplyEvent
    data class CorpusAudio(val audioUrl: String, val keywordText: String) : VoiceReplyEvent
    data class BackgroundMusic(val audioUrl: String, val name: String) : VoiceReplyEvent
    data class TransitionAudio(val audioUrl: String, val text: String, val durationMs: Int) : VoiceReplyEvent
    /**
     * As in any data class holding an array, equality compares the array by reference, not by
     * content.
     */
    data class Audio(val bytes: ByteArray) : VoiceReplyEvent
    data object Unknown : VoiceReplyEvent
}
