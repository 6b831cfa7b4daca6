/*
 * Writes raw mono 16-bit PCM as a WAV file and computes its playing time; write emits the 44-byte
 * header from wavHeader followed by the samples, and durationMs uses the same byte-rate formula.
 */
package com.garnovik.aifriend.util

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object PcmWavWriter {
    private const val Channels = 1
    private const val BitsPerSample = 16

    fun write(file: File, pcmBytes: ByteArray, sampleRate: Int) {
        file.outputStream().use { output ->
            output.write(wavHeader(pcmBytes.size, sampleRate))
            output.write(pcmBytes)
        }
    }

    fun durationMs(pcmBytes: ByteArray, sampleRate: Int): Long {
        if (sampleRate <= 0) return 0L
        // At 16000 Hz: 16000 × 1 × 16 / 8 = 32000 bytes per second, so 64000 bytes gives 2000 ms.
        val bytesPerSecond = sampleRate * Channels * BitsPerSample / 8
        return pcmBytes.size * 1_000L / bytesPerSecond
    }

    private fun wavHeader(pcmSize: Int, sampleRate: Int): ByteArray {
        val byteRate = sampleRate * Channels * BitsPerSample / 8
        val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after its own tag and size field: 44 − 8 + pcmSize.
        buffer.putInt(36 + pcmSize)
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        buffer.putShort(1)
        buffer.putShort(Channels.toShort())
        buffer.putInt(sampleRate)
        buffer.putInt(byteRate)
        buffer.putShort((Channels * BitsPerSample / 8).toShort())
        buffer.putShort(BitsPerSample.toShort())
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(pcmSize)
        return buffer.array()
    }
}
