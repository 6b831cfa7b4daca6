package com.garnovik.aifriend.util

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Records the microphone through PcmAudioRecorder (16 kHz mono 16-bit) and writes the take as a
 * WAV file in cacheDir when stopped.
 */
class VoiceRecorder(private val cacheDir: File) {
    private val pcm = ByteArrayOutputStream()
    private var recorder: PcmAudioRecorder? = null

    fun start() {
        synchronized(pcm) { pcm.reset() }
        recorder = PcmAudioRecorder(onPcmFrame = { frame -> synchronized(pcm) { pcm.write(frame) } }).also { it.start() }
    }

    fun stop(): VoiceRecordResult {
        recorder?.stop()
        recorder = null
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        val file = File.createTempFile("voice-input-", ".wav", cacheDir)
        PcmWavWriter.write(file, bytes, PcmAudioRecorder.SampleRate)
        return VoiceRecordResult(file, PcmWavWriter.durationMs(bytes, PcmAudioRecorder.SampleRate))
    }

    fun cancel() {
        recorder?.stop()
        recorder = null
        synchronized(pcm) { pcm.reset() }
    }
}
