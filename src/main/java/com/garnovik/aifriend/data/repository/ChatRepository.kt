/*
 * Wraps the chat backend: plain request/response calls go through apiCall, while text replies and
 * reply voice are read as streams on the IO dispatcher. Several calls update SessionStore as a
 * side effect. Saving a profile records the last session, sending a message or receiving a final
 * stream event stores the wallet, and a 401 on either stream clears the store. Voice synthesis
 * feeds streamed PCM into a live PcmAudioPlayer and also collects it into a temporary WAV file.
 * The active player is kept in a volatile field so that stopCurrentSynthesis can reach it.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.ChatSessionsResult
import com.garnovik.aifriend.data.model.CurrentChatResult
import com.garnovik.aifriend.data.model.DeleteChatSessionResult
import com.garnovik.aifriend.data.model.MessagePage
import com.garnovik.aifriend.data.model.ResetChatRequest
import com.garnovik.aifriend.data.model.ResetChatResult
import com.garnovik.aifriend.data.model.SaveProfileRequest
import com.garnovik.aifriend.data.model.SaveProfileResult
import com.garnovik.aifriend.data.model.SendMessageRequest
import com.garnovik.aifriend.data.model.SendMessageResult
import com.garnovik.aifriend.data.model.StreamEvent
import com.garnovik.aifriend.data.model.TtsSynthesizeRequest
import com.garnovik.aifriend.data.model.WalletInfoResult
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.util.PcmAudioPlayer
import com.garnovik.aifriend.util.PcmWavWriter
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val AudiblePcmThreshold = 500

private inline fun debugVoiceReplyLog(message: () -> String) {
}

class ChatRepository(
    private val api: AIFriendApi,
    private val sessionStore: SessionStore,
    private val json: Json
) {
    /**
     * Set for the duration of one synthesizeReplyVoice call and cleared in its finally block;
     * volatile so that a write from the IO worker is visible to a caller on another thread.
     */
    @Volatile
    private var currentSynthesisPlayer: PcmAudioPlayer? = null

    /**
     * Stops playback only; the network read inside synthesizeReplyVoice is not cancelled by this
     * call.
     */
    fun stopCurrentSynthesis() {
        currentSynthesisPlayer?.stop()
        currentSynthesisPlayer = null
    }

    suspend fun getCurrent(pageSize: Int = 20): CurrentChatResult = apiCall(json) { api.getCurrent(pageSize) }
    suspend fun getSessions(): ChatSessionsResult = apiCall(json) { api.getSessions() }
    suspend fun getWallet(): WalletInfoResult = apiCall(json) { api.getWallet() }

    suspend fun saveProfile(imageId: Long, personalityId: Long, displayName: String, createNew: Boolean = false): SaveProfileResult {
        val result = apiCall(json, "创建聊天失败，请重试") {
            api.saveProfile(SaveProfileRequest(imageId, personalityId, displayName, createNew))
        }
        // The returned profile and session become the stored last session.
        sessionStore.setLastSession(lastSessionFrom(result.profile, result.session))
        return result
    }

    suspend fun getMessages(sessionId: Long, pageSize: Int = 50, beforeSeqNo: Long? = null): MessagePage =
        apiCall(json) { api.getMessages(sessionId, pageSize, beforeSeqNo) }

    suspend fun sendMessage(sessionId: Long, content: String, source: String = "text"): SendMessageResult {
        val result = apiCall(json, "发送失败，请重试") {
            api.sendMessage(SendMessageRequest(sessionId, content, source))
        }
        // The wallet returned with the reply replaces the stored one, so balances stay current
        // after each send.
        sessionStore.setWallet(result.wallet)
        return result
    }

    suspend fun streamMessage(sessionId: Long, content: String, source: String = "text", onEvent: suspend (StreamEvent) -> Unit) = withContext(Dispatchers.IO) {
        val response = api.streamMessage(SendMessageRequest(sessionId, content, source))
        // The streaming endpoint returns a raw Response, so status is checked here instead of by
        // apiCall; a 401 clears the stored session before throwing.
        if (!response.isSuccessful) {
            if (response.code() == 401) sessionStore.clear()
            throw ApiException(if (response.code() == 401) "登录会话失效" else "发送失败，请重试", response.code())
        }
        response.body()?.use { body ->
            val source = body.source()
            // One JSON event per non-blank line
            while (!source.exhausted()) {
                val line = source.readUtf8Line().orEmpty().trim()
                if (line.isBlank()) continue
                // A malformed line throws a serialization exception and ends the stream; use still
                // closes the body.
                val event = json.decodeFromString(StreamEvent.serializer(), line)
                // The wallet from a final event is stored before onEvent sees that event.
                if (event.type == "final") event.data?.let { sessionStore.setWallet(it.wallet) }
                onEvent(event)
            }
        } ?: throw ApiException("流式回复不可读取", response.code())
    }

    suspend fun synthesizeReplyVoice(
        sessionId: Long,
        text: String,
        onAudiblePcmChunk: (() -> Unit)? = null
    ): VoiceSynthesisResult = withContext(Dispatchers.IO) {
        // Time of the first audible chunk; while null, every chunk so far was below the threshold
        // and has been dropped.
        var firstAudiblePcmChunkAt: Long? = null
        val pcm = ByteArrayOutputStream()
        // Carries a trailing odd byte between chunks. For example, chunks of 3 then 5 bytes write
        // 2 bytes and carry 1, then write 1+5=6 bytes and carry nothing.
        var pendingByte: Byte? = null
        val player = PcmAudioPlayer()
        // Playback starts before any data arrives so chunks are heard as they stream in.
        player.start()
        currentSynthesisPlayer = player
        try {
            streamReplyVoicePcm(sessionId, text) { chunk ->
                // Prepend the odd byte left over from the previous chunk so samples stay 16-bit aligned
                val input = pendingByte?.let { carry ->
                    ByteArray(chunk.size + 1).also { aligned ->
                        aligned[0] = carry
                        chunk.copyInto(aligned, destinationOffset = 1)
                    }
                } ?: chunk
                val evenSize = input.size - input.size % 2
                if (evenSize > 0) {
                    val aligned = input.copyOf(evenSize)
                    val hasAudibleSignal = hasAudiblePcm(aligned)
                    // Leading silence is skipped until the first audible chunk arrives
                    if (firstAudiblePcmChunkAt != null || hasAudibleSignal) {
                        if (firstAudiblePcmChunkAt == null) {
                            firstAudiblePcmChunkAt = System.currentTimeMillis()
                            // Fires once, on the first audible chunk, on the IO dispatcher.
                            onAudiblePcmChunk?.invoke()
                        }
                        // Once audio has begun, later quiet chunks are kept too, so only leading
                        // silence is trimmed.
                        pcm.write(aligned)
                        player.feed(aligned)
                    }
                }
                pendingByte = if (evenSize < input.size) input.last() else null
            }
            // Reached only after the stream ends normally, letting the player finish the audio it
            // has queued.
            player.signalEnd()
        } catch (e: Exception) {
            // On failure or cancellation, playback is halted before the exception is rethrown.
            player.stop()
            throw e
        } finally {
            // Cleared on every exit path so that stopCurrentSynthesis no longer reaches this
            // player.
            currentSynthesisPlayer = null
            if (player.isPlaying) player.stop()
        }
        val rawPcm = pcm.toByteArray().let { bytes -> if (bytes.size % 2 == 0) bytes else bytes.copyOf(bytes.size - 1) }
        // If every chunk was silent, nothing was collected, and the call fails instead of writing
        // an empty WAV.
        if (rawPcm.isEmpty()) {
            player.stop()
            throw ApiException("回复语音为空", 200)
        }
        // The temporary file is handed to the caller; nothing here deletes it.
        val outputFile = File.createTempFile("assistant-reply-", ".wav")
        // The collected samples are written at 24 000 Hz, and the duration is computed from the
        // same bytes and rate.
        PcmWavWriter.write(file = outputFile, pcmBytes = rawPcm, sampleRate = 24_000)
        VoiceSynthesisResult(
            file = outputFile,
            durationMs = PcmWavWriter.durationMs(rawPcm, sampleRate = 24_000)
        )
    }

    // Checks 16-bit little-endian samples against an amplitude threshold
    private fun hasAudiblePcm(bytes: ByteArray): Boolean {
        var index = 0
        while (index + 1 < bytes.size) {
            // The low byte is masked to unsigned and the high byte keeps its sign. For example,
            // bytes F4 01 give 0x01F4 = 500, which meets the threshold, and bytes 0C FE give -500,
            // whose absolute value also meets it.
            val sample = (bytes[index + 1].toInt() shl 8 or (bytes[index].toInt() and 0xff)).toShort()
            if (abs(sample.toInt()) >= AudiblePcmThreshold) return true
            index += 2
        }
        return false
    }

    /**
     * Emits the response body in reads of up to 8192 bytes. Each read is copied so the callback
     * can keep it while the buffer is reused. Chunk boundaries need not fall on sample boundaries.
     */
    suspend fun streamReplyVoicePcm(sessionId: Long, text: String, onPcmChunk: (ByteArray) -> Unit) = withContext(Dispatchers.IO) {
        val response = api.streamTtsPcm(TtsSynthesizeRequest(text = text, sessionId = sessionId))
        if (!response.isSuccessful) {
            if (response.code() == 401) sessionStore.clear()
            throw ApiException(if (response.code() == 401) "登录会话失效" else "回复语音生成失败", response.code())
        }
        response.body()?.use { body ->
            val source = body.source()
            val buffer = ByteArray(8192)
            var hasPcm = false
            while (true) {
                val read = source.read(buffer)
                if (read == -1) break
                if (read > 0) {
                    // Checked on each non-empty read so a cancelled coroutine stops between reads.
                    ensureActive()
                    hasPcm = true
                    onPcmChunk(buffer.copyOf(read))
                }
            }
            // A body that ends without any bytes is reported as empty voice.
            if (!hasPcm) throw ApiException("回复语音为空", response.code())
        } ?: throw ApiException("回复语音不可读取", response.code())
    }

    suspend fun reset(sessionId: Long): ResetChatResult =
        apiCall(json, "重置失败，请重试") { api.reset(ResetChatRequest(sessionId)) }

    suspend fun deleteSession(sessionId: Long): DeleteChatSessionResult =
        apiCall(json, "删除失败，请重试") { api.deleteSession(sessionId) }

    suspend fun transcribeVoice(file: File, referenceText: String = "123"): String = withContext(Dispatchers.IO) {
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody("audio/wav".toMediaType())
        )
        val referencePart = referenceText.toRequestBody("text/plain".toMediaType())
        apiCall(json, "语音识别失败，请重试") {
            api.transcribeVoice(filePart, referencePart)
        }.text.trim().ifBlank {
            throw ApiException("没有识别到语音内容", 200)
        }
    }

}
