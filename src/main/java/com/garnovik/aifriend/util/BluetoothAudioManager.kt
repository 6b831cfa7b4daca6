package com.garnovik.aifriend.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bluetooth audio lifecycle manager.
 *
 * Callers are responsible for calling [registerReceivers] and [release] at the
 * appropriate lifecycle points.
 *
 * ## Recognised Bluetooth device types
 *
 * | Type | AudioDeviceInfo.TYPE_ |
 * |------|------------------------|
 * | HSP/HFP | TYPE_BLUETOOTH_SCO (7) |
 * | A2DP | TYPE_BLUETOOTH_A2DP (8) |
 * | LE | TYPE_BLE_HEADSET (26) |
 *
 * ## State transitions
 *
 * ```
 * Disconnected ──tryStartBluetoothSco──► Connecting ──SCO ready──► Connected
 *       ▲                              │                        │
 *       │                              │ retries exhausted      │ headset / SCO disconnected
 *       │                              ▼                        ▼
 *       └──────────────────────── Failed                  Disconnected
 * ```
 */
class BluetoothAudioManager(context: Context) {

    companion object {
        private const val TAG = "BluetoothAudioManager"
    }

    /**
     * Application context, so the receiver registration and system services are not tied to a
     * caller's Activity lifetime.
     */
    private val appContext = context.applicationContext
    val audioManager: AudioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null when there is no Bluetooth service or adapter; isBluetoothHeadsetAvailable then reports
     * false without checking devices.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val btManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        btManager?.adapter
    }

    // ── Public state ────────────────────────────────────────────────────────

    private val _scoState = MutableStateFlow(BluetoothScoState.Disconnected)
    val scoState: StateFlow<BluetoothScoState> = _scoState.asStateFlow()

    /** Human-readable label for the currently active voice input device. */
    private var currentDeviceLabel: String? = null

    // ── SCO retry state ─────────────────────────────────────────────────────

    private var scoRetryCount = 0
    /**
     * With 3 retries at 500 ms, runs come at about 500, 1000 and 1500 ms after a start request.
     * The run at about 2000 ms sets Failed if SCO never connected.
     */
    private val maxScoRetries = 3
    private val scoRetryDelayMs = 500L
    /**
     * Retry runs post to the main thread. That is the same thread the receiver gets broadcasts on,
     * since it is registered without a Handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Periodically checks for Bluetooth headset availability and retries SCO.
     *
     * This runnable does NOT guarantee SCO connects — it only guarantees that
     * after [maxScoRetries] attempts past [scoRetryDelayMs], the state transitions
     * to [BluetoothScoState.Failed] if SCO never succeeded.
     *
     * The retry chain:
     * 1. Exit immediately if already connected.
     * 2. If retries exhausted → [BluetoothScoState.Failed].
     * 3. If no headset available yet → reschedule.
     * 4. Otherwise → call startBluetoothSco() again and reschedule.
     */
    private val scoRetryRunnable = object : Runnable {
        override fun run() {
            // Checked before the exhaustion test so a connection that lands during the last
            // attempt is not overwritten with Failed. Only Connected stops the chain here;
            // Disconnected or Failed set by the receiver leaves it running.
            if (_scoState.value == BluetoothScoState.Connected) {
                Log.d(TAG, "SCO retry: already connected, stopping retries")
                scoRetryCount = 0
                return
            }
            // The count is reset on every exit so the next chain starts with a full budget.
            if (scoRetryCount >= maxScoRetries) {
                Log.w(TAG, "SCO retry: exhausted $maxScoRetries attempts → Failed")
                _scoState.value = BluetoothScoState.Failed
                scoRetryCount = 0
                return
            }
            scoRetryCount++
            Log.d(TAG, "SCO retry attempt $scoRetryCount/$maxScoRetries")
            if (!isBluetoothHeadsetAvailable()) {
                // Headset not in device list yet: reschedule so the chain continues
                // until the headset appears or retries are exhausted.
                Log.d(TAG, "SCO retry: headset not yet in device list, will retry")
            } else {
                // The mode is set again before every startBluetoothSco call, in the same order as
                // in tryStartBluetoothSco.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
            }
            // Reposted in both branches, so only the two checks above or removeCallbacks end the
            // chain.
            handler.postDelayed(this, scoRetryDelayMs)
        }
    }

    // ── BroadcastReceiver ───────────────────────────────────────────────────

    private var receiverRegistered = false

    /**
     * Handles headset connection changes (starts SCO on connect, tears it down on
     * disconnect) and SCO audio state updates (drives [scoState]).
     */
    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing extra defaults to disconnected and so triggers the full teardown
                    // below.
                    val state = intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED,
                    )
                    Log.d(TAG, "Headset connection state → $state")
                    when (state) {
                        // Unlike stopBluetoothSco, this keeps MODE_IN_COMMUNICATION and routes to
                        // the speaker instead of returning to MODE_NORMAL.
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            @Suppress("DEPRECATION")
                            audioManager.stopBluetoothSco()
                            @Suppress("DEPRECATION")
                            audioManager.isBluetoothScoOn = false
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            audioManager.isSpeakerphoneOn = true
                            _scoState.value = BluetoothScoState.Disconnected
                            currentDeviceLabel = null
                            // Cancelling here keeps a pending retry from calling startBluetoothSco
                            // for a headset that is gone.
                            handler.removeCallbacks(scoRetryRunnable)
                            scoRetryCount = 0
                            Log.d(TAG, "Headset disconnected — SCO torn down, speakerphone=true")
                        }
                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.i(TAG, "Headset connected — starting SCO with retry")
                            tryStartBluetoothSco()
                        }
                        // Other states: no action.
                    }
                }
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    // This local shadows the public scoState property; the flow is still written
                    // through _scoState. A missing extra yields -1, which matches no branch and
                    // leaves the state unchanged.
                    val scoState = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE,
                        -1,
                    )
                    Log.d(TAG, "SCO state → $scoState")
                    when (scoState) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                            _scoState.value = BluetoothScoState.Connected
                            currentDeviceLabel = null  // force re-query to get real product name
                            Log.i(TAG, "🎧 Bluetooth SCO 已连接！")
                        }
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                            // Already Disconnected after stopBluetoothSco: its return to
                            // MODE_NORMAL stands.
                            if (_scoState.value == BluetoothScoState.Disconnected) return
                            // The retry chain is not cancelled here, so pending retries keep
                            // calling startBluetoothSco until they connect or run out.
                            _scoState.value = BluetoothScoState.Disconnected
                            currentDeviceLabel = null
                            // Force speakerphone ON so audio doesn't disappear and
                            // keep MODE_IN_COMMUNICATION.
                            audioManager.isSpeakerphoneOn = true
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            Log.d(TAG, "SCO disconnected, speakerphone=true mode=IN_COMMUNICATION")
                        }
                        AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                            // System is connecting SCO, ignore.
                        }
                        AudioManager.SCO_AUDIO_STATE_ERROR -> {
                            // This does not cancel the retry chain. A pending run can still start
                            // SCO again, and a later CONNECTED broadcast moves the state to
                            // Connected.
                            _scoState.value = BluetoothScoState.Failed
                            currentDeviceLabel = null
                        }
                    }
                }
            }
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Register the BroadcastReceiver for:
     * 1. ACTION_SCO_AUDIO_STATE_UPDATED
     *    - SCO_AUDIO_STATE_CONNECTED → Connected state
     *    - SCO_AUDIO_STATE_DISCONNECTED → Disconnected + speakerphone fix
     *    - SCO_AUDIO_STATE_CONNECTING → ignored
     *    - SCO_AUDIO_STATE_ERROR / EXTRA_SCO_AUDIO_STATE=-1 → Failed
     *
     * 2. BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
     *    Starts SCO when the headset connects and resets state when it
     *    disconnects (including speakerphone fix).
     *
     * Safe to call multiple times (subsequent calls are no-ops).
     */
    fun registerReceivers() {
        // The same flag gates unregistering in release, so the receiver is only unregistered after
        // this registered it.
        if (receiverRegistered) return

        val filter = IntentFilter().apply {
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        }
        appContext.registerReceiver(scoReceiver, filter)
        receiverRegistered = true
        Log.d(TAG, "BroadcastReceivers registered")
    }

    /**
     * Check whether a Bluetooth audio device is available.
     *
     * Requires an enabled Bluetooth adapter and a Bluetooth input device in
     * the AudioManager device list.
     */
    fun isBluetoothHeadsetAvailable(): Boolean {
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) {
            Log.d(TAG, "Bluetooth is disabled")
            return false
        }
        // A missing BLUETOOTH_CONNECT permission is only logged; the
        // AudioManager device list is used either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "BLUETOOTH_CONNECT not granted — trying AudioManager device list")
            }
        }
        // A2DP and BLE input devices count as available too, not only SCO.
        return findBluetoothInputDevice() != null
    }

    /**
     * Request Bluetooth SCO audio routing for voice input.
     *
     * Flow:
     * 1. Sets audioManager.mode = MODE_IN_COMMUNICATION
     * 2. If a Bluetooth headset is available → calls startBluetoothSco()
     * 3. Starts the retry loop in either case.
     * 4. Subsequent state changes arrive via [scoReceiver] and the retry handler.
     *
     * Safe to call multiple times — if already [BluetoothScoState.Connected],
     * only the mode is verified and SCO is not re-triggered.
     *
     * 启动蓝牙 SCO 音频路由（异步），由状态通知识别是否成功。
     */
    fun tryStartBluetoothSco() {
        // Repeated calls while connected neither reset the retry count nor repost the chain.
        if (_scoState.value == BluetoothScoState.Connected) {
            // Ensure mode is still correct even when already connected.
            if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                Log.w(TAG, "SCO connected but mode=${audioManager.mode} — restoring IN_COMMUNICATION")
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            Log.d(TAG, "SCO already connected")
            return
        }

        _scoState.value = BluetoothScoState.Connecting
        // Each new start gives a full 3-retry budget, even if an earlier chain was mid-way.
        scoRetryCount = 0
        // Must be set before startBluetoothSco().
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        Log.d(TAG, "mode → MODE_IN_COMMUNICATION")

        if (!isBluetoothHeadsetAvailable()) {
            Log.d(TAG, "No Bluetooth headset yet — starting availability retry loop")
            // Removing first keeps a single chain when this is called again before the previous
            // one ends.
            handler.removeCallbacks(scoRetryRunnable)
            handler.postDelayed(scoRetryRunnable, scoRetryDelayMs)
            return
        }

        // startBluetoothSco is asynchronous; only ACTION_SCO_AUDIO_STATE_UPDATED
        // changes App state.
        @Suppress("DEPRECATION")
        audioManager.startBluetoothSco()
        Log.d(TAG, "SCO requested (async, retries=$maxScoRetries×${scoRetryDelayMs}ms)")

        // Start the retry loop: it stops once SCO is connected and otherwise
        // retries startBluetoothSco() until retries are exhausted → Failed.
        handler.removeCallbacks(scoRetryRunnable)
        handler.postDelayed(scoRetryRunnable, scoRetryDelayMs)
    }

    /**
     * Stop Bluetooth SCO audio routing.
     *
     * Cancels retries; if not already Disconnected, stops SCO, sets
     * audioManager.mode back to MODE_NORMAL and resets state to Disconnected.
     */
    fun stopBluetoothSco() {
        handler.removeCallbacks(scoRetryRunnable)
        scoRetryCount = 0

        // When already Disconnected the mode is left as is, e.g. MODE_IN_COMMUNICATION after a
        // headset disconnect broadcast. Connecting and Failed both go through the teardown below.
        if (_scoState.value == BluetoothScoState.Disconnected) return

        Log.d(TAG, "Stopping Bluetooth SCO")
        @Suppress("DEPRECATION")
        audioManager.stopBluetoothSco()
        audioManager.mode = AudioManager.MODE_NORMAL
        Log.d(TAG, "mode → MODE_NORMAL")
        _scoState.value = BluetoothScoState.Disconnected
    }

    /** Query whether Bluetooth SCO audio is actively connected. */
    fun isScoConnected(): Boolean = _scoState.value == BluetoothScoState.Connected

    /**
     * Route an AudioRecord to the Bluetooth input device via
     * AudioRecord.setPreferredDevice(AudioDeviceInfo).
     *
     * Must be called AFTER AudioRecord construction and BEFORE startRecording().
     */
    fun setPreferredInputDevice(audioRecord: AudioRecord?) {
        if (audioRecord == null) return
        val btDevice = findBluetoothInputDevice()
        if (btDevice == null) {
            Log.d(TAG, "No Bluetooth input device for preferred-device selection")
            return
        }
        val result = audioRecord.setPreferredDevice(btDevice)
        // The label is cached whether or not setPreferredDevice succeeded. It uses a different
        // suffix from the one getCurrentInputDeviceLabel builds.
        currentDeviceLabel = "${btDevice.productName} (蓝牙)"
        Log.d(TAG, "setPreferredDevice: name=${btDevice.productName} " +
            "type=${deviceTypeName(btDevice.type)} success=$result")
    }

    /**
     * Get a human-readable label for the currently active voice input device.
     * For Bluetooth and wired devices, returns the device's productName; for
     * built-in mics, returns "手机麦克风". The result is cached.
     */
    fun getCurrentInputDeviceLabel(): String {
        // The cache is cleared by SCO broadcasts, headset disconnect and release; until then the
        // first label found is returned.
        if (currentDeviceLabel != null) return currentDeviceLabel!!

        // If SCO is connected, the Bluetooth device is the active input
        if (_scoState.value == BluetoothScoState.Connected) {
            val btDevice = findBluetoothInputDevice()
            if (btDevice != null) {
                val label = "${btDevice.productName} (蓝牙耳机)"
                currentDeviceLabel = label
                return label
            }
        }

        // The first recognised input device in the list determines the label.
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // List order decides, not type priority: if the built-in mic is listed before a wired
        // headset, the label is the phone mic.
        for (device in inputs) {
            val label = when (device.type) {
                AudioDeviceInfo.TYPE_BLE_HEADSET ->
                    "${device.productName} (蓝牙耳机)"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    "${device.productName} (蓝牙耳机)"
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ->
                    "${device.productName} (蓝牙A2DP)"
                AudioDeviceInfo.TYPE_WIRED_HEADSET ->
                    "${device.productName} (有线耳机)"
                AudioDeviceInfo.TYPE_BUILTIN_MIC ->
                    "手机麦克风"
                else -> continue
            }
            currentDeviceLabel = label
            return label
        }

        // An empty list or one with no recognised types also caches the phone-mic label.
        currentDeviceLabel = "手机麦克风"
        return "手机麦克风"
    }

    /** Full teardown — unregister receivers, stop SCO, cancel retries. */
    fun release() {
        handler.removeCallbacks(scoRetryRunnable)
        scoRetryCount = 0
        stopBluetoothSco()
        if (receiverRegistered) {
            try {
                // Any exception from unregistering is ignored, and the flag is cleared either way
                // so registerReceivers can register again.
                appContext.unregisterReceiver(scoReceiver)
            } catch (e: Exception) {
            }
            receiverRegistered = false
        }
        currentDeviceLabel = null
        Log.d(TAG, "Released")
    }

    // ── AudioTrack routing ──────────────────────────────────────────────────

    /**
     * Find a Bluetooth audio OUTPUT device (SCO, A2DP or BLE headset).
     *
     * Returns the first matching device in the output list, or null if no
     * Bluetooth output device is available.
     */
    @Suppress("DEPRECATION")
    fun findBluetoothOutputDevice(): AudioDeviceInfo? {
        // A missing permission is only logged; the device list is queried either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "BLUETOOTH_CONNECT not granted — cannot enumerate BT output devices")
            }
        }
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        // The first of the three Bluetooth types in list order is returned, with no preference for
        // SCO over A2DP or BLE.
        for (device in devices) {
            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            ) {
                Log.d(TAG, "Found BT output device: ${device.productName} " +
                    "(type=${deviceTypeName(device.type)})")
                return device
            }
        }
        Log.d(TAG, "No Bluetooth output device found")
        return null
    }

    /**
     * Set preferred output device on an AudioTrack.
     *
     * Must be called after AudioTrack construction and before play().
     */
    fun setPreferredOutputDevice(audioTrack: android.media.AudioTrack?) {
        if (audioTrack == null) return
        val btDevice = findBluetoothOutputDevice()
        if (btDevice == null) {
            Log.d(TAG, "No Bluetooth output device for AudioTrack")
            return
        }
        // A false result is only logged; nothing is retried or cached.
        val result = audioTrack.setPreferredDevice(btDevice)
        Log.d(TAG, "AudioTrack.setPreferredDevice: name=${btDevice.productName} " +
            "success=$result")
    }

    /** Same as [setPreferredOutputDevice] but for MediaPlayer.setPreferredDevice(). */
    fun setPreferredOutputDevice(mediaPlayer: android.media.MediaPlayer?) {
        if (mediaPlayer == null) return
        val btDevice = findBluetoothOutputDevice()
        if (btDevice == null) {
            Log.d(TAG, "No Bluetooth output device for MediaPlayer")
            return
        }
        val result = mediaPlayer.setPreferredDevice(btDevice)
        Log.d(TAG, "MediaPlayer.setPreferredDevice: name=${btDevice.productName} " +
            "success=$result")
    }

    // ── Device enumeration ──────────────────────────────────────────────────

    /**
     * Find a Bluetooth audio INPUT device (SCO, A2DP or BLE headset).
     *
     * Returns the first matching device in the input list, or null.
     */
    @Suppress("DEPRECATION")
    private fun findBluetoothInputDevice(): AudioDeviceInfo? {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)

        // TYPE_BLUETOOTH_SCO、TYPE_BLUETOOTH_A2DP 和 TYPE_BLE_HEADSET 均返回。
        for (device in devices) {
            // Same matching as findBluetoothOutputDevice: the first of the three types in list
            // order wins, A2DP included.
            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            ) {
                Log.d(TAG, "Found BT input device: ${device.productName} " +
                    "(type=${deviceTypeName(device.type)})")
                return device
            }
        }
        Log.d(TAG, "No Bluetooth input device found")
        return null
    }

    /**
     * Used only for log text; unrecognised types fall back to their numeric value.
     */
    private fun deviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "A2DP"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        else -> "type=$type"
    }
}
