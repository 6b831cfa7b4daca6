/*
 * Tears down a voice call when Compose disposes the effect that returned this object. dispose
 * first releases the wake lock and turns off keep-screen-on. It then passes the recorder, VAD and
 * socket-session holders to cleanupVoiceCall, along with the PCM player and Bluetooth state. Last,
 * it releases both MediaPlayers and the Bluetooth manager.
 */
package com.garnovik.aifriend.ui.feature.voice

import android.app.Activity
import android.os.PowerManager
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.garnovik.aifriend.data.repository.ClientVadSocketSession
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import com.garnovik.aifriend.util.PcmAudioRecorder
import com.garnovik.aifriend.vad.VadWrapper

internal class VoiceCallDisposeEffect(
    private val disposableEffectScope: DisposableEffectScope,
    private val currentView: View,
    private val activity: Activity?,
    private val btVoice: BluetoothVoiceCallState,
    private val wakeLock: PowerManager.WakeLock,
    private val player: PcmAudioPlayer,
    private val recorderDelegate: MutableState<PcmAudioRecorder?>,
    private val vadWrapperDelegate: MutableState<VadWrapper?>,
    private val vadSessionDelegate: MutableState<ClientVadSocketSession?>,
    private val replySessionDelegate: MutableState<VoiceSocketSession?>,
    private val corpusMediaPlayer: android.media.MediaPlayer,
    private val transitionMediaPlayerDelegate: MutableState<android.media.MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Wrapped in runCatching so that a throwing release, such as on a lock that is not held,
        // does not skip the teardown below.
        runCatching { wakeLock.release() }
        currentView.rootView.keepScreenOn = false
        // Keep-screen-on is cleared on both the root view and the activity window, because either
        // one alone would keep the display awake; the window step is skipped when there is no
        // activity.
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cleanupVoiceCall(
            player = player,
            btVoice = btVoice,
            recorderDelegate = recorderDelegate,
            vadWrapperDelegate = vadWrapperDelegate,
            vadSessionDelegate = vadSessionDelegate,
            replySessionDelegate = replySessionDelegate,
        )
        // Each player release is guarded separately, so a failure on the corpus player still lets
        // the transition clip be released.
        runCatching { corpusMediaPlayer.release() }
        runCatching { transitionMediaPlayerDelegate.value?.release() }
        // Runs last and unguarded, after both players it may have routed output for are released.
        btVoice.manager.release()
    }
}
