package com.garnovik.aifriend.data.repository

/**
 * Voice reply stream of a hardware device: the same events as a chat's, and the request sent on
 * open carries no session.
 */
class HardwareVoiceReplyStreamSocketListener(
    onEvent: (VoiceReplyEvent) -> Unit,
    content: String,
    language: String?,
    repository: VoiceRepository,
) : VoiceReplyStreamSocketListener(onEvent, null, content, language, repository)
