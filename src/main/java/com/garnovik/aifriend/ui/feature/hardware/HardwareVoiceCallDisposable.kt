/*
 * Ends a hardware voice call when the Compose effect that returns this object is disposed. The
 * constructor captures the wake lock, view, activity, Bluetooth call state, buffer, player and
 * MutableState holders for the recorder, VAD, sockets, media players and pending ASR count.
 * Disposal keeps a fixed order: the screen-awake measures are dropped first, then
 * cleanupHardwareVoiceCall receives every holder, and the Bluetooth manager is released last.
 */
package com.garnovik.aifriend.ui.feature.hardware

import android.app.Activity
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.View
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garnovik.aifriend.data.repository.ClientVadSocketSession
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import com.garnovik.aifriend.util.PcmAudioRecorder
import com.garnovik.aifriend.vad.VadWrapper

class HardwareVoiceCallDisposable(
    private val thisDisposableEffect: DisposableEffectScope,
    private val currentView: View,
    private val activity: Activity?,
    private val btVoice: BluetoothVoiceCallState,
    private val wakeLock: PowerManager.WakeLock,
    private val pcmBuffer: MutableList<ByteArray>,
    private val player: PcmAudioPlayer,
    private val recorderDelegate: MutableState<PcmAudioRecorder?>,
    private val vadWrapperDelegate: MutableState<VadWrapper?>,
    private val vadSessionDelegate: MutableState<ClientVadSocketSession?>,
    private val replySessionDelegate: MutableState<VoiceSocketSession?>,
    private val transitionMediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val bgmMediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val greetingMediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val pendingAsrCountDelegate: MutableIntState,
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching stops a throwing release, such as one on a lock no longer held, from
        // skipping the rest of the teardown.
        runCatching { wakeLock.release() }
        currentView.rootView.keepScreenOn = false
        // With a null activity only the root view flag above is reset; otherwise both
        // keep-screen-on measures are dropped.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The holders are passed rather than their values, so the cleanup sees whichever instances
        // are stored at dispose time.
        cleanupHardwareVoiceCall(
            pcmBuffer = pcmBuffer,
            player = player,
            btVoice = btVoice,
            recorderDelegate = recorderDelegate,
            vadWrapperDelegate = vadWrapperDelegate,
            vadSessionDelegate = vadSessionDelegate,
            replySessionDelegate = replySessionDelegate,
            transitionMediaPlayerDelegate = transitionMediaPlayerDelegate,
            bgmMediaPlayerDelegate = bgmMediaPlayerDelegate,
            greetingMediaPlayerDelegate = greetingMediaPlayerDelegate,
            pendingAsrCountDelegate = pendingAsrCountDelegate,
        )
        // This runs after the cleanup, which is also handed btVoice, so the manager is still
        // unreleased during that call.
        btVoice.manager.release()
    }
}
