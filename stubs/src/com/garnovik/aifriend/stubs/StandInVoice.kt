/*
 * Stand-ins for the backend's AI services, which no served package provides: the reply writer, the
 * speech recogniser and the speech synthesiser. Each computes its answer from its input (a reply
 * made from the user's words and the companion; a transcript saying what audio came in; a tone
 * whose length follows the text). Also the server side of the app's WebSockets: the client-VAD
 * stream and the voice reply streams, on StandInBackend's accounts and wallet.
 */
package com.garnovik.aifriend.stubs

import com.garnovik.aifriend.data.model.SendMessageRequest
import com.garnovik.aifriend.data.model.WalletBalance
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

object StandInVoice {
    /** The reply writer: the companion answers with the user's own words. */
    fun writeReply(content: String, name: String, personality: String): String =
        "${name}听到你说：「$content」。" + if (personality.isBlank()) "我一直都在。" else "作为${personality}的我，会一直陪着你。"

    fun sentences(text: String): List<String> = Regex("[^。！？!?]+[。！？!?]?").findAll(text).map { it.value }.toList()

    /** The synthesiser: s16le mono 24 kHz, a 440 Hz tone lasting 80 ms per character. */
    fun synthesize(text: String): ByteArray {
        val samples = 24_000 * 80 / 1000 * text.length.coerceAtLeast(3)
        val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) buffer.putShort((6000 * sin(2 * PI * 440 * i / 24_000)).toInt().toShort())
        return buffer.array()
    }

    /**
     * The recogniser: says how long the audio was, or "" when no sample reaches the speech level.
     * Takes a WAV file (its header gives the rate) or raw s16le PCM at the given rate.
     */
    fun transcribe(audio: ByteArray, sampleRate: Int): String {
        val isWav = audio.size > 44 && audio.copyOfRange(0, 4).decodeToString() == "RIFF"
        val rate = if (isWav) ByteBuffer.wrap(audio, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int else sampleRate
        val pcm = ByteBuffer.wrap(audio, if (isWav) 44 else 0, audio.size - if (isWav) 44 else 0).order(ByteOrder.LITTLE_ENDIAN)
        var loud = false
        while (pcm.remaining() >= 2) if (abs(pcm.short.toInt()) >= SpeechLevel) loud = true
        val seconds = (audio.size - if (isWav) 44 else 0) / 2.0 / rate
        return if (loud) "一段%.1f秒的语音".format(seconds) else ""
    }

    fun wav(pcm: ByteArray, sampleRate: Int): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    private const val SpeechLevel = 500
}

/** /api/voice/vad-stream in client-VAD mode: each binary frame is one speech segment to recognise. */
class StandInVadSocket(private val backend: StandInBackend) : WebSocketListener() {
    private var sampleRate = 16_000

    override fun onMessage(webSocket: WebSocket, text: String) {
        val start = runCatching { backend.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        start["sampleRate"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.let { sampleRate = it }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val transcript = StandInVoice.transcribe(bytes.toByteArray(), sampleRate)
        backend.log("vad segment of ${bytes.size} bytes: \"$transcript\"")
        webSocket.send(
            if (transcript.isBlank()) event("asr_empty") { put("message", "没听清，再说一次吧") }
            else event("asr_result") { put("text", transcript) },
        )
    }
}

/**
 * The voice reply streams: the first text frame asks (sessionId, content, language); the answer is
 * audio_start, then each sentence as text_delta and its PCM, then final with the wallet, or error.
 * With a deviceId the companion is that hardware device and nothing is stored in a chat.
 */
class StandInReplySocket(
    private val backend: StandInBackend,
    private val account: StandInBackend.Account,
    private val deviceId: Long?,
) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val ask: JsonObject = runCatching { backend.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val content = ask["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val (reply, wallet) = try {
            synchronized(backend) {
                if (deviceId == null) {
                    val sessionId = ask["sessionId"]?.jsonPrimitive?.longOrNull ?: 0
                    val exchange = backend.reply(account, SendMessageRequest(sessionId, content, "voice", ask["language"]?.jsonPrimitive?.contentOrNull))
                    exchange.text to exchange.result.wallet
                } else {
                    val device = backend.device(account, deviceId)
                    account.pay()
                    StandInVoice.writeReply(content, device.name, device.hardwareTypeName) to account.wallet()
                }
            }
        } catch (refusal: StandInBackend.Refusal) {
            webSocket.send(event("error") { put("code", refusal.code); put("message", refusal.message) })
            return
        }
        webSocket.send(event("audio_start") {})
        StandInVoice.sentences(reply).forEach { sentence ->
            webSocket.send(event("text_delta") { put("text", sentence) })
            webSocket.send(StandInVoice.synthesize(sentence).toByteString())
        }
        webSocket.send(event("final") { put("data", buildJsonObject { put("wallet", backend.json.encodeToJsonElement(WalletBalance.serializer(), wallet)) }) })
    }
}

private fun event(type: String, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
    buildJsonObject { put("type", type); fields() }.toString()
