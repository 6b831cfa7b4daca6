package com.garnovik.aifriend.data.repository

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Server-VAD stream: text frames are parsed by the repository; Open and Closed frame the stream,
 * and a failure ends it with Error.
 */
class VadStreamSocketListener(
    private val onEvent: (VoiceVadEvent) -> Unit,
    private val repository: VoiceRepository,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = onEvent(VoiceVadEvent.Open)

    override fun onMessage(webSocket: WebSocket, text: String) = onEvent(repository.parseVadEvent(text))

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onEvent(VoiceVadEvent.Closed)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        onEvent(VoiceVadEvent.Error(t.message ?: "语音连接失败"))
}
