package com.garnovik.aifriend.vad

import android.content.Context
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * Voice activity detection over the recorder's 16 kHz mono 16-bit frames: a frame is loud when
 * its level stands well above the running noise floor. Speech starts after StartFrames loud frames
 * in a row (the frames just before are kept too) and ends after EndFrames quiet ones; the speech
 * is then ready in drainSpeechPcm.
 */
class VadWrapper(context: Context) {
    private val speech = ByteArrayOutputStream()
    private val recent = ArrayDeque<ByteArray>()
    private var noiseFloor = 200.0
    private var speaking = false
    private var loudFrames = 0
    private var quietFrames = 0

    @Synchronized
    fun isSpeaking(): Boolean = speaking

    @Synchronized
    fun processFrame(pcm: ByteArray) {
        val level = rms(pcm)
        val loud = level > maxOf(MinSpeechLevel, noiseFloor * 3)
        if (!speaking) {
            if (!loud) noiseFloor = noiseFloor * 0.9 + level * 0.1
            recent.addLast(pcm)
            if (recent.size > PreRollFrames) recent.removeFirst()
            loudFrames = if (loud) loudFrames + 1 else 0
            if (loudFrames >= StartFrames) {
                speaking = true
                quietFrames = 0
                speech.reset()
                recent.forEach { speech.write(it) }
                recent.clear()
            }
        } else {
            speech.write(pcm)
            quietFrames = if (loud) 0 else quietFrames + 1
            if (quietFrames >= EndFrames) {
                speaking = false
                loudFrames = 0
            }
        }
    }

    /** The last finished speech segment, once; empty while speech goes on or when there is none. */
    @Synchronized
    fun drainSpeechPcm(): ByteArray {
        if (speaking) return ByteArray(0)
        return speech.toByteArray().also { speech.reset() }
    }

    @Synchronized
    fun close() {
        speaking = false
        speech.reset()
        recent.clear()
    }

    private fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        var i = 0
        while (i + 1 < pcm.size) {
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
            i += 2
        }
        return if (pcm.size < 2) 0.0 else sqrt(sum / (pcm.size / 2))
    }

    private companion object {
        const val MinSpeechLevel = 800.0
        const val StartFrames = 2
        const val EndFrames = 6
        const val PreRollFrames = 3
    }
}
