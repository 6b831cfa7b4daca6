package com.garnovik.aifriend.data.repository

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Voice reply stream of a chat session: on open it sends the request (sessionId, content,
 * language; a null sessionId is left out); text frames are reply events, binary frames are the
 * reply's PCM.
 */
open class VoiceReplyStreamSocketListener(
    private val onEvent: (VoiceReplyEvent) -> Unit,
    private val sessionId: Long?,
    private val content: String,
    private val language: String?,
    private val repository: VoiceRepository,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(
            buildJsonObject {
                sessionId?.let { put("sessionId", it) }
                put("content", content)
                put("language", language)
            }.toString(),
        )
        onEvent(VoiceReplyEvent.Open)
    }

    override fun onMessage(webSocket: WebSocket, text: String) = onEvent(repository.parseReplyEvent(text))

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onEvent(VoiceReplyEvent.Audio(bytes.toByteArray()))

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onEvent(VoiceReplyEvent.Closed)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        onEvent(VoiceReplyEvent.Error(t.message ?: "语音回复连接失败"))
}
