/*
 * Opens long-lived OkHttp WebSocket connections to the backend's voice endpoints and turns the
 * server's JSON text frames into typed events. Each open method builds a URL with webSocketUrl,
 * attaches a listener, and returns a small session object whose lambdas send binary frames or
 * close the socket with normal-closure code 1000. Every connection shares one client. The listener
 * classes receive this repository along with the callbacks, and parseVadEvent and parseReplyEvent
 * map frame types to event objects. The client-side VAD stream uses an inline listener that sends
 * its own start handshake.
 */
package com.garnovik.aifriend.data.repository

import android.util.Log
import com.garnovik.aifriend.BuildConfig
import com.garnovik.aifriend.data.model.WalletBalance
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class VoiceRepository(
    private val json: Json,
) {
    /**
     * A read timeout of 0 disables it in OkHttp, so a socket that waits silently for speech or a
     * reply is not dropped. Connecting and writing still fail after 20 and 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The returned sendPcm copies the array into a binary frame. OkHttp's send returns false once
     * the socket is closing or its outgoing queue is full.
     */
    fun openVadStream(token: String, onEvent: (VoiceVadEvent) -> Unit): VoiceSocketSession {
        val request = Request.Builder()
            .url(webSocketUrl("/api/voice/vad-stream", token))
            .build()
        val socket = client.newWebSocket(request, VadStreamSocketListener(onEvent, this))
        return VoiceSocketSession(
            sendPcm = { bytes -> socket.send(ByteString.of(*bytes)) },
            close = { socket.close(1000, "closed") },
        )
    }

    /**
     * In this mode the app decides where speech starts and ends and sends whole segments. Only
     * text frames typed asr_result, asr_empty or error reach the callbacks; every other type is
     * ignored.
     */
    fun openClientVadStream(
        token: String,
        onAsrResult: (String) -> Unit,
        onAsrEmpty: (String) -> Unit,
        onError: (String) -> Unit,
        onOpen: () -> Unit,
        onClosed: () -> Unit,
    ): ClientVadSocketSession {
        val request = Request.Builder()
            .url(webSocketUrl("/api/voice/vad-stream", token))
            .build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("VoiceRepo", "[vad-ws] connected, sending handshake")
                // The start message declares 16 kHz signed 16-bit little-endian PCM with client
                // VAD. onOpen runs only after it is queued, so any segment the caller sends from
                // onOpen follows it in order.
                webSocket.send(
                    """{"type":"start","sampleRate":16000,"format":"pcm_s16le","vad":"client"}"""
                )
                onOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d("VoiceRepo", "[vad-ws] ← server: $text")
                // Frames that are not a JSON object are dropped silently. parseVadEvent would
                // report them as Error instead.
                val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                when (obj.string("type")) {
                    "asr_result" -> onAsrResult(obj.string("text").orEmpty())
                    "asr_empty" -> onAsrEmpty(obj.string("message") ?: "没听清，再说一次吧")
                    "error" -> onError(obj.string("message") ?: "语音识别失败")
                }
            }
            // OkHttp calls either onFailure or onClosed, not both. A caller that needs cleanup
            // must handle onError as well as onClosed.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("VoiceRepo", "[vad-ws] failure: ${t.message}", t)
                onError(t.message ?: "语音连接失败")
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("VoiceRepo", "[vad-ws] closed code=$code reason=$reason")
                onClosed()
            }
        })
        return ClientVadSocketSession(
            sendSpeechSegment = { pcm -> Log.d("VoiceRepo", "[vad-ws] → server: PCM ${pcm.size} bytes"); socket.send(ByteString.of(*pcm)) },
            close = { Log.d("VoiceRepo", "[vad-ws] closing"); socket.close(1000, "closed") },
        )
    }

    /**
     * sessionId, content and language go only to the listener. sendPcm always returns false
     * because the caller streams no audio on this socket.
     */
    fun openVoiceReplyStream(
        token: String,
        sessionId: Long,
        content: String,
        language: String? = null,
        onEvent: (VoiceReplyEvent) -> Unit,
    ): VoiceSocketSession {
        val request = Request.Builder()
            .url(webSocketUrl("/api/chat/messages/voice-stream-audio-ws", token))
            .build()
        val socket = client.newWebSocket(
            request,
            VoiceReplyStreamSocketListener(onEvent, sessionId, content, language, this),
        )
        return VoiceSocketSession(
            sendPcm = { false },
            close = { socket.close(1000, "closed") },
        )
    }

    /**
     * deviceId is interpolated into the path. Unlike the chat variant, the listener receives no
     * session id.
     */
    fun openHardwareVoiceReplyStream(
        token: String,
        deviceId: Long,
        content: String,
        language: String? = null,
        onEvent: (VoiceReplyEvent) -> Unit,
    ): VoiceSocketSession {
        val request = Request.Builder()
            .url(webSocketUrl("/api/hardware/devices/$deviceId/voice-stream-audio-ws", token))
            .build()
        val socket = client.newWebSocket(
            request,
            HardwareVoiceReplyStreamSocketListener(onEvent, content, language, this),
        )
        return VoiceSocketSession(
            sendPcm = { false },
            close = { socket.close(1000, "closed") },
        )
    }

    /**
     * Text that is not a JSON object becomes an Error event instead of throwing. A missing or
     * unrecognised type becomes Unknown, and {"type":"asr_result"} without text yields
     * AsrResult("").
     */
    internal fun parseVadEvent(text: String): VoiceVadEvent {
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            return VoiceVadEvent.Error("语音事件解析失败")
        }
        return when (obj.string("type")) {
            "speech_real_start" -> VoiceVadEvent.SpeechRealStart
            "speech_start" -> VoiceVadEvent.SpeechStart
            "asr_result" -> VoiceVadEvent.AsrResult(obj.string("text").orEmpty())
            "error" -> VoiceVadEvent.Error(obj.string("message") ?: "语音识别失败")
            "asr_empty" -> VoiceVadEvent.AsrEmpty(obj.string("message") ?: "没听清，再说一次吧")
            "speech_end" -> VoiceVadEvent.SpeechEnd
            else -> VoiceVadEvent.Unknown
        }
    }

    /**
     * For transition_audio, durationMs falls back to 3000 when absent or not an integer, for
     * example "2500.5". For final, a wallet that fails to decode gives Final(null) rather than an
     * Error.
     */
    internal fun parseReplyEvent(text: String): VoiceReplyEvent {
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            return VoiceReplyEvent.Error("语音回复解析失败")
        }
        return when (obj.string("type")) {
            "text_delta" -> VoiceReplyEvent.TextDelta(obj.string("text").orEmpty())
            "background_music" -> VoiceReplyEvent.BackgroundMusic(
                audioUrl = obj.string("audioUrl").orEmpty(),
                name = obj.string("name").orEmpty(),
            )
            "corpus_audio" -> VoiceReplyEvent.CorpusAudio(
                audioUrl = obj.string("audioUrl").orEmpty(),
                keywordText = obj.string("keywordText").orEmpty(),
            )
            "transition_audio" -> VoiceReplyEvent.TransitionAudio(
                audioUrl = obj.string("audioUrl").orEmpty(),
                text = obj.string("text").orEmpty(),
                durationMs = obj["durationMs"]?.jsonPrimitive?.intOrNull ?: 3000,
            )
            "filler_words" -> VoiceReplyEvent.FillerWords(
                words = obj["words"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            )
            "error" -> VoiceReplyEvent.Error(
                message = obj.string("message") ?: "回复失败，请再试一次",
                code = obj.string("code"),
            )
            "final" -> VoiceReplyEvent.Final(
                wallet = obj["data"]?.jsonObject?.let { data ->
                    data["wallet"]?.let { walletElement ->
                        runCatching { json.decodeFromJsonElement(WalletBalance.serializer(), walletElement) }.getOrNull()
                    }
                },
            )
            "audio_start" -> VoiceReplyEvent.AudioStart
            else -> VoiceReplyEvent.Unknown
        }
    }

    private fun webSocketUrl(path: String, token: String): String {
        val base = BuildConfig.API_BASE_URL.trim().ifBlank { "http://10.0.2.2:5180" }.trimEnd('/')
        val normalizedBase = base.removeSuffix("/api")
        val scheme = if (normalizedBase.startsWith("https://")) "wss://" else "ws://"
        val host = normalizedBase.removePrefix("https://").removePrefix("http://")
        return scheme + host + path + "?access_token=" + URLEncoder.encode(token, "UTF-8")
    }

    /**
     * Returns null when the key is absent or holds JSON null. A number or boolean comes back as
     * its literal text.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
}
