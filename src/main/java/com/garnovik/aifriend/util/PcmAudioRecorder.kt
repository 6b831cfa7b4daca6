/*
 * Captures 16 kHz mono 16-bit PCM on a background thread, reports each chunk's level, amplifies it
 * by manualGain and hands it to a callback. start builds the AudioRecord, routes it through the
 * optional Bluetooth manager, attaches effects, then launches the worker. stop clears the shared
 * recording flag, waits for the worker and releases effects, recorder and the SCO link. The
 * worker's loop runs only while that flag is set.
 */
package com.garnovik.aifriend.util

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both callbacks run on the worker thread for each non-empty read, the level callback first.
 */
class PcmAudioRecorder(
    private val onPcmFrame: (ByteArray) -> Unit,
    private val onAudioLevel: ((Float) -> Unit)? = null,
    private val bluetoothManager: BluetoothAudioManager? = null
) {
    /**
     * Blocks a second start and is the worker's loop condition; stop uses getAndSet so only one
     * call performs teardown.
     */
    private val recording = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var worker: Thread? = null
    private var agc: AutomaticGainControl? = null
    private var aec: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    /** 手动增益倍数因子。1.0 = 无增益。 */
    var manualGain: Float = 4.0f

    /**
     * Set in initAudioEffects and reset in releaseAudioEffects; AGC is created disabled, so
     * isAgcActive stays false.
     */
    var isAgcActive: Boolean = false
        private set
    var isAecActive: Boolean = false
        private set
    var isNsActive: Boolean = false
        private set

    /** 获取当前采集设备标签，用于 UI 显示。 */
    val currentInputDevice: String
        get() = bluetoothManager?.getCurrentInputDeviceLabel() ?: "手机麦克风"

    @Suppress("MissingPermission")
    fun start() {
        if (recording.get()) return

        val minBuffer = AudioRecord.getMinBufferSize(
            SampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // 缓冲区至少 0.4 秒
        val bufferSize = maxOf(minBuffer, SampleRate * BytesPerSample * 2 / 5) // 0.4 秒

        val record = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .build()

        // The recorder is released before throwing, so a failed start holds no recorder and leaves
        // the flag false.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("麦克风初始化失败")
        }

        val am = bluetoothManager?.audioManager

        // 1. 打开扬声器
        am?.setSpeakerphoneOn(true)

        // 2. 启动蓝牙 SCO 链路
        bluetoothManager?.tryStartBluetoothSco()

        // 3. 设置首选采集设备（蓝牙优先）
        bluetoothManager?.setPreferredInputDevice(record)
        val deviceLabel = bluetoothManager?.getCurrentInputDeviceLabel() ?: "手机麦克风"
        val spkr = am?.isSpeakerphoneOn
        Log.d(TAG, "Capturing from: $deviceLabel, speakerphoneOn=$spkr")

        // 4. 启用音频效果
        initAudioEffects(record.audioSessionId)

        // 5. 开始录音
        audioRecord = record
        // Raised before the worker exists, otherwise its loop would exit on its first check.
        recording.set(true)
        record.startRecording()

        // 6. startRecording 之后记录实际路由设备
        val routedDevice = record.routedDevice
        Log.d(TAG, "routedDevice=${routedDevice?.productName} type=${routedDevice?.type}, preferred=${record.preferredDevice?.productName}")

        var frameCount = 0L
        var firstFrameLogged = false
        worker = Thread {
            // One reused buffer of 3200 bytes, i.e. 1600 samples or 100 ms at 16 kHz.
            val bytes = ByteArray(FrameBytes)
            while (recording.get()) {
                val read = record.read(bytes, 0, bytes.size)
                // Zero or negative results from read are skipped and the loop polls again.
                if (read > 0) {
                    // copyOf(read) gives each callback its own array of the read length, since the
                    // buffer is overwritten on the next pass.
                    frameCount++
                    val pcm = bytes.copyOf(read)
                    // Measured before gain, so the reported level does not depend on manualGain.
                    val rawMicRms = computeRms(pcm)

                    // 第一帧日志：确认 AudioRecord 已获取到音频数据
                    if (!firstFrameLogged) {
                        firstFrameLogged = true
                        Log.d(TAG, "First PCM frame: ${pcm.size} bytes, micLevel=$rawMicRms")
                    }

                    // 每次都回调原始麦克风音量，让 UI 实时反馈
                    onAudioLevel?.invoke(rawMicRms)

                    // 手动增益放大
                    val processedPcm = applyManualGain(pcm)
                    
                    // With full 3200-byte reads this logs about every 5 seconds (50 × 100 ms).
                    if (frameCount % 50 == 0L) {
                        val boostedRms = computeRms(processedPcm)
                        Log.d(TAG, "frame #$frameCount pre=${"%.3f".format(rawMicRms)} post=${"%.3f".format(boostedRms)} gain=${"%.1f".format(manualGain)}")
                    }

                    onPcmFrame(processedPcm)
                }
            }
        }.apply { name = "aifriend-pcm-recorder"; start() }
    }

    /**
     * Does nothing when not recording; the worker gets up to 500 ms to leave its loop before
     * resources are released.
     */
    fun stop() {
        if (recording.getAndSet(false)) {
            worker?.join(500)
            worker = null

            releaseAudioEffects()

            // stop is wrapped in runCatching so an exception there still lets release and SCO
            // shutdown run.
            val current = audioRecord
            audioRecord = null
            runCatching { current?.stop() }
            current?.release()
            bluetoothManager?.stopBluetoothSco()
        }
    }

    // ==================== 音频效果初始化 ====================

    private fun initAudioEffects(sessionId: Int) {
        // AGC — 关闭状态（使用手动增益代替）
        if (AutomaticGainControl.isAvailable()) {
            runCatching {
                val agc = AutomaticGainControl.create(sessionId)
                agc.enabled = false
                this.agc = agc
                isAgcActive = false 
                Log.d(TAG, "AGC available but disabled — using manual gain")
            }.onFailure { Log.w(TAG, "AGC create failed: ${it.message}") }
        } else {
            Log.d(TAG, "AGC not available on this device, using manual gain")
        }

        // AEC — 开启状态
        if (AcousticEchoCanceler.isAvailable()) {
            // If create or enabling throws, the assignments after it never run, so the field stays
            // null and the flag false; the noise suppressor below behaves the same.
            runCatching {
                val aec = AcousticEchoCanceler.create(sessionId)
                aec.enabled = true
                this.aec = aec
                isAecActive = true
                Log.d(TAG, "AEC enabled")
            }.onFailure { Log.w(TAG, "AEC create failed: ${it.message}") }
        } else {
            Log.d(TAG, "AEC not available on this device")
        }

        // NoiseSuppressor — 开启状态
        if (NoiseSuppressor.isAvailable()) {
            runCatching {
                val ns = NoiseSuppressor.create(sessionId)
                ns.enabled = true
                noiseSuppressor = ns
                isNsActive = true
                Log.d(TAG, "NoiseSuppressor enabled")
            }.onFailure { Log.w(TAG, "NoiseSuppressor create failed: ${it.message}") }
        } else {
            Log.d(TAG, "NoiseSuppressor not available on this device")
        }
    }

    private fun releaseAudioEffects() {
        // Each effect is released in its own runCatching so one failure does not skip the others;
        // fields and flags are then reset for a later start.
        runCatching { agc?.apply { enabled = false }; agc?.release() }
        runCatching { aec?.apply { enabled = false }; aec?.release() }
        runCatching { noiseSuppressor?.apply { enabled = false }; noiseSuppressor?.release() }
        agc = null
        aec = null
        noiseSuppressor = null
        isAgcActive = false
        isAecActive = false
        isNsActive = false
    }

    // ==================== 手动增益 ====================

    /** 对 PCM 应用手动增益。16-bit signed LE → 乘以增益系数 → clamp 到 [-32768, 32767]。 */
    private fun applyManualGain(pcm: ByteArray): ByteArray {
        // Returns the input array itself, not a copy.
        if (manualGain == 1.0f) return pcm
        val result = ByteArray(pcm.size)
        var i = 0
        while (i < pcm.size - 1) {
            val s = pcm[i].toInt() and 0xff or (pcm[i + 1].toInt() shl 8)
            val sampleVal = if (s and 0x8000 != 0) s or 0xFFFF0000.toInt() else s
            // With gain 4.0, sample 10000 becomes 40000 and is clamped to 32767; -9000 becomes
            // -36000 and is clamped to -32768.
            val boosted = (sampleVal * manualGain).toInt().coerceIn(-32768, 32767)
            result[i] = (boosted and 0xff).toByte()
            result[i + 1] = ((boosted shr 8) and 0xff).toByte()
            i += 2
        }
        return result
    }

    // ==================== RMS 计算 ====================

    private fun computeRms(pcm: ByteArray): Float {
        // Under two bytes there is no sample, and returning here avoids dividing by zero below.
        if (pcm.size < 2) return 0f
        var sum = 0L
        var i = 0
        while (i < pcm.size - 1) {
            val s = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
            sum += s.toLong() * s
            i += 2
        }
        // Mean of squares over pcm.size / 2 samples, then square root, scaled by 32768 and clamped
        // to 0..1; samples all 16384 give 0.5.
        val rms = kotlin.math.sqrt(sum.toDouble() / (pcm.size / 2))
        return (rms / 32768.0).toFloat().coerceIn(0f, 1f)
    }

    companion object {
        const val SampleRate = 16_000
        private const val BytesPerSample = 2
        private const val FrameBytes = 1600 * BytesPerSample
        private const val TAG = "PcmAudioRecorder"
    }
}
