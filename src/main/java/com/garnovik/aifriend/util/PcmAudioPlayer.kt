package com.garnovik.aifriend.util

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streaming playback for raw PCM 24 kHz / mono / 16-bit.
 * Chunks are queued and written by a worker thread; after the last chunk the worker
 * waits briefly before stopping the AudioTrack so the tail of the audio is played.
 */
class PcmAudioPlayer {

    /**
     * playing means input is still open, stopped means an abrupt stop, drained means the worker
     * has finished, trackStarted means play() was already called.
     */
    private val playing = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val drained = AtomicBoolean(true)
    private val trackStarted = AtomicBoolean(false)
    private var worker: Thread? = null
    private val queue = LinkedBlockingQueue<ByteArray>()
    private var audioTrack: AudioTrack? = null

    fun start(volume: Float = 1f) {
        if (playing.get()) return
        // A session ended by signalEnd may still be draining: its worker and track are stopped and
        // released here, so neither outlives it.
        stop()
        stopped.set(false)
        drained.set(false)
        trackStarted.set(false)
        queue.clear()

        // The buffer is at least SampleRate bytes: 24,000 bytes is 12,000 16-bit mono samples, 0.5
        // s of audio.
        val minBytes = AudioTrack.getMinBufferSize(
            SampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val at = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBytes, SampleRate))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        at.setVolume(volume.coerceIn(0f, 1f))
        audioTrack = at
        playing.set(true)

        worker = Thread {
            // MODE_STREAM: play() is called by feed() the first time audio is available.
            while (playing.get() || queue.isNotEmpty()) {
                if (stopped.get()) break
                // The timeout lets the loop recheck the flags every 120 ms instead of blocking on
                // an empty queue.
                val chunk = queue.poll(120, TimeUnit.MILLISECONDS) ?: continue
                val track = audioTrack ?: break
                if (track.state != AudioTrack.STATE_INITIALIZED) break
                try {
                    var off = 0
                    // A streaming write may accept only part of the chunk; a zero or negative
                    // result drops the rest of the chunk.
                    while (off < chunk.size) {
                        val n = track.write(chunk, off, chunk.size - off)
                        if (n <= 0) break
                        off += n
                    }
                } catch (_: IllegalStateException) {
                    break
                }
            }
            // Drain: give the hardware buffer time to play out the tail audio before
            // stopping the track.
            if (!stopped.get()) {
                // Skipped after stop(), which flushes instead of letting the tail play.
                Thread.sleep(400)
                Log.d(
                    "PcmAudioPlayer",
                    "drained — queue=${queue.size}, playing=${playing.get()}",
                )
                runCatching { audioTrack?.stop() }
            }
            // Set on every exit path so isPlaying eventually turns false.
            drained.set(true)
        }.apply {
            name = "aifriend-pcm-player"
            start()
        }
    }

    fun feed(data: ByteArray) {
        if (data.isEmpty() || stopped.get()) return
        val track = audioTrack ?: return
        // compareAndSet makes play() run once per session even if feeds race.
        if (trackStarted.compareAndSet(false, true)) {
            track.play()
        }
        queue.offer(data)
    }

    /** True while audio is being fed, queued or drained, until [stop]. */
    val isPlaying: Boolean
        get() = (playing.get() || queue.isNotEmpty() || !drained.get()) && !stopped.get()

    /** Marks the end of input; already-queued audio plays to completion then the track stops itself. */
    fun signalEnd() {
        // The queue is kept; the worker plays it out, then stops the track itself.
        playing.set(false)
    }

    /** Abrupt: clear queue, stop worker, pause + flush + release track. */
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        playing.set(false)
        queue.clear()
        // Waits at most 500 ms; the worker sees stopped within one 120 ms poll.
        worker?.join(500)
        worker = null
        val at = audioTrack
        // Cleared before release so a still-running worker reads null and exits instead of writing
        // to a released track.
        audioTrack = null
        runCatching { at?.pause() }
        runCatching { at?.flush() }
        at?.release()
    }

    companion object {
        const val SampleRate = 24_000
    }
}
