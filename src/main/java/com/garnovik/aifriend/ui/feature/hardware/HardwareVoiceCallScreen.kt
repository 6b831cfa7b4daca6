/*
 * Runs a hands-free voice call with a hardware device inside Compose, keeping every piece of call
 * state in remembered holders that local closures and the top-level helpers below read and
 * replace. The LaunchedEffect starts the background music and, once microphone permission is
 * granted, startListening opens the client VAD socket and a recorder whose frames pass through
 * VadWrapper. A finished speech segment goes out for recognition, and recognized text opens a
 * reply stream whose events go to startReplyPlayback, tagged with a generation number.
 * cleanupHardwareVoiceCall tears everything down on retry, on exit and when startListening fails.
 * A lifecycle observer pauses the microphone and reply on ON_STOP and rebuilds them on ON_START,
 * while a second effect keeps the screen on with a wake lock.
 */
package com.garnovik.aifriend.ui.feature.hardware

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnovik.aifriend.BuildConfig
import com.garnovik.aifriend.data.model.HardwareDeviceItem
import com.garnovik.aifriend.data.repository.ClientVadSocketSession
import com.garnovik.aifriend.data.repository.VoiceRepository
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.ui.feature.voice.findActivity
import com.garnovik.aifriend.ui.media.LoopingVideo
import com.garnovik.aifriend.ui.media.VideoContentScale
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import com.garnovik.aifriend.util.PcmAudioRecorder
import com.garnovik.aifriend.util.rememberBluetoothVoiceCall
import com.garnovik.aifriend.util.requestBluetoothPermissionIfNeeded
import com.garnovik.aifriend.vad.VadWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The voice call with a bound hardware companion: the greeting and background music of the
 * device, then hands-free turns (VAD → recognition → the device's reply stream, played through
 * startReplyPlayback).
 */
@Composable
fun HardwareVoiceCallScreen(
    token: String,
    deviceId: Long,
    deviceName: String,
    device: HardwareDeviceItem?,
    onBack: () -> Unit,
    onInsufficientCredits: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val activity = remember { context.findActivity() }
    val scope = rememberCoroutineScope()
    val repository = remember { VoiceRepository(Json { ignoreUnknownKeys = true }) }
    val player = remember { PcmAudioPlayer() }
    val btVoice = rememberBluetoothVoiceCall()
    // Reply PCM chunks shared with startReplyPlayback; startReply and cleanup clear it so chunks
    // from an earlier reply are never played into a later one.
    val pcmBuffer = remember { mutableListOf<ByteArray>() }
    // These holders are MutableState so that closures and the top-level helpers can swap or null
    // them; remember keeps them across recompositions.
    val recorder = remember { mutableStateOf<PcmAudioRecorder?>(null) }
    val vadWrapper = remember { mutableStateOf<VadWrapper?>(null) }
    val vadSession = remember { mutableStateOf<ClientVadSocketSession?>(null) }
    val replySession = remember { mutableStateOf<VoiceSocketSession?>(null) }
    val transitionMediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val bgmMediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val greetingMediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val bgmCurrentVolume = remember { mutableStateOf(0f) }
    // Segments sent for recognition that have had no answer yet, never below 0: two segments sent
    // and one empty result leaves 1, so the call stays in processing.
    val pendingAsrCount = remember { mutableIntStateOf(0) }
    // Raised by startReply and also by a barge-in in createRecorder, so an interrupted stream's
    // events no longer match the current generation.
    val replyGeneration = remember { mutableIntStateOf(0) }
    val audioChunkCount = remember { mutableIntStateOf(0) }
    // Values set in this file are idle, listening, recording, processing, playing, paused and
    // error, compared as plain strings.
    val callState = remember { mutableStateOf("idle") }
    val statusText = remember { mutableStateOf("正在连接设备") }
    val isTransitioning = remember { mutableStateOf(false) }
    val pcmPlayerStarted = remember { mutableStateOf(false) }
    val fillerWords = remember { mutableStateOf(emptyList<String>()) }
    val greetingPlayed = remember { mutableStateOf(false) }
    val isGreetingPlaying = remember { mutableStateOf(false) }
    // Set only by ON_STOP, so the ON_START that follows the first composition does not rebuild a
    // recorder that startListening already made.
    val isLifecyclePaused = remember { mutableStateOf(false) }

    fun cleanup() = cleanupHardwareVoiceCall(
        pcmBuffer, player, btVoice, recorder, vadWrapper, vadSession, replySession, transitionMediaPlayer, bgmMediaPlayer,
        greetingMediaPlayer, pendingAsrCount,
    )

    fun playGreeting() {
        // Only the first URL is used; without a device or a URL, greetingPlayed stays false and
        // the next onOpen tries again.
        val url = device?.greetingAudioUrls?.firstOrNull() ?: return
        // Marked before preparing, so a reconnect whose onOpen fires again does not replay the
        // greeting even if this attempt fails.
        greetingPlayed.value = true
        isGreetingPlaying.value = true
        greetingMediaPlayer.value = runCatching {
            MediaPlayer().apply {
                // Routed to the preferred output before the data source is set, so Bluetooth takes
                // the greeting when it is active.
                btVoice.manager.setPreferredOutputDevice(this)
                setDataSource(url)
                setOnPreparedListener { it.start() }
                // The player releases itself and clears its holder, so cleanup does not touch a
                // released player.
                setOnCompletionListener {
                    isGreetingPlaying.value = false
                    it.release()
                    greetingMediaPlayer.value = null
                }
                // Preparation is asynchronous; playback begins in the prepared listener, not here.
                prepareAsync()
            }
        }.getOrElse {
            isGreetingPlaying.value = false
            null
        }
    }

    fun startBackgroundMusic() {
        val url = device?.backgroundMusicUrls?.firstOrNull() ?: return
        // Recorded even if the player cannot be built, because fadeBgmVolume starts each fade from
        // this stored value.
        bgmCurrentVolume.value = BuildConfig.BGM_VOLUME_NORMAL
        bgmMediaPlayer.value = runCatching {
            MediaPlayer().apply {
                btVoice.manager.setPreferredOutputDevice(this)
                isLooping = true
                setVolume(BuildConfig.BGM_VOLUME_NORMAL, BuildConfig.BGM_VOLUME_NORMAL)
                setDataSource(url)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }.getOrNull()
    }

    // A new round closes the previous reply; its late events are dropped by the generation check.
    fun startReply(text: String) {
        // The generation is captured for this stream's events: if the counter is 3, this reply
        // gets 4, and any later bump makes its events stale.
        val gen = ++replyGeneration.intValue
        // The previous stream is closed, playback stopped and queued chunks dropped before the new
        // stream opens, so two replies never mix.
        replySession.value?.close?.invoke()
        player.stop()
        pcmPlayerStarted.value = false
        pcmBuffer.clear()
        callState.value = "playing"
        statusText.value = "正在回复"
        replySession.value = repository.openHardwareVoiceReplyStream(token = token, deviceId = deviceId, content = text) { event ->
            scope.launch {
                startReplyPlayback(
                    gen, event, player, pcmBuffer, onInsufficientCredits, replyGeneration, bgmMediaPlayer, btVoice, bgmCurrentVolume,
                    isTransitioning, scope, pcmPlayerStarted, transitionMediaPlayer, fillerWords, audioChunkCount, replySession,
                    callState, greetingPlayed, isGreetingPlaying, isLifecyclePaused,
                )
                // If playback handling put the call back into listening, the prompt text is
                // restored.
                if (callState.value == "listening") statusText.value = "我在听，你请说"
            }
        }
    }

    // Detects speech edges by comparing VadWrapper's speaking flag before and after each frame.
    fun createRecorder(wrapper: VadWrapper): PcmAudioRecorder = PcmAudioRecorder(
        { pcm ->
            val wasSpeaking = wrapper.isSpeaking()
            wrapper.processFrame(pcm)
            val nowSpeaking = wrapper.isSpeaking()
            if (!wasSpeaking && nowSpeaking) {
                // Speaking over a reply cuts it off.
                if (callState.value == "playing") {
                    // The generation is bumped before the stream is closed, so events already in
                    // flight from the cut-off reply are treated as stale.
                    replyGeneration.intValue++
                    replySession.value?.close?.invoke()
                    replySession.value = null
                    player.stop()
                    pcmPlayerStarted.value = false
                    transitionMediaPlayer.value?.release()
                    transitionMediaPlayer.value = null
                    isTransitioning.value = false
                }
                callState.value = "recording"
                statusText.value = "正在听你说话"
            }
            if (wasSpeaking && !nowSpeaking) {
                // On the falling edge, drainSpeechPcm returns the finished segment, including the
                // pre-roll frames kept before speech began.
                val segment = wrapper.drainSpeechPcm()
                if (segment.isNotEmpty()) {
                    // Counted before sending, so the decrement in onAsrResult or the empty
                    // callback balances it.
                    pendingAsrCount.intValue++
                    callState.value = "processing"
                    // A random filler phrase is shown while waiting, or the default text when the
                    // list is empty.
                    statusText.value = fillerWords.value.randomOrNull() ?: "正在思考回复"
                    vadSession.value?.sendSpeechSegment?.invoke(segment)
                }
            }
        },
        null,
        btVoice.manager,
    )

    fun startListening() {
        // No token or an already open VAD session means nothing to do; retry and resume paths rely
        // on cleanup nulling vadSession first.
        if (token.isBlank() || vadSession.value != null) return
        try {
            // Stays in processing until onOpen reports the socket ready.
            callState.value = "processing"
            btVoice.manager.registerReceivers()
            vadSession.value = repository.openClientVadStream(
                token = token,
                onAsrResult = { text ->
                    pendingAsrCount.intValue = (pendingAsrCount.intValue - 1).coerceAtLeast(0)
                    if (text.isNotBlank()) startReply(text.trim())
                },
                onAsrEmpty = HardwareAsrEmptyCallback(pendingAsrCount, callState, statusText, player, pcmPlayerStarted),
                onError = HardwareAsrErrorCallback(pendingAsrCount, callState, statusText, player, pcmPlayerStarted),
                onOpen = {
                    callState.value = "listening"
                    statusText.value = "我在听，你请说"
                    if (!greetingPlayed.value) playGreeting()
                },
                onClosed = {
                    if (callState.value != "idle") {
                        callState.value = "error"
                        statusText.value = "语音连接已断开"
                    }
                },
            )
            // The VAD and the recorder are built only after the socket call returns, so frames
            // always have a session to send to.
            val wrapper = VadWrapper(context)
            vadWrapper.value = wrapper
            recorder.value = createRecorder(wrapper).also { it.start() }
        } catch (error: Exception) {
            cleanup()
            callState.value = "error"
            statusText.value = error.message ?: "麦克风不可用，请检查权限后重试"
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startListening()
        } else {
            callState.value = "error"
            statusText.value = "麦克风权限已被拒绝"
        }
    }
    // Keyed on token, so it runs on first composition and again whenever the token changes.
    LaunchedEffect(token) {
        startBackgroundMusic()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // The Bluetooth permission is asked only on this path; a grant through
            // permissionLauncher starts listening without asking.
            requestBluetoothPermissionIfNeeded(context, btVoice.btPermissionLauncher)
            startListening()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Leaving the app pauses the call: no microphone, no reply, the music paused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    isLifecyclePaused.value = true
                    // The VAD socket stays open across a pause, so ON_START only needs a new
                    // VadWrapper and recorder.
                    recorder.value?.stop()
                    recorder.value = null
                    vadWrapper.value?.close()
                    vadWrapper.value = null
                    replySession.value?.close?.invoke()
                    replySession.value = null
                    player.stop()
                    // MediaPlayer throws IllegalStateException if paused before it is prepared, so
                    // the call is wrapped.
                    runCatching { bgmMediaPlayer.value?.pause() }
                    callState.value = "paused"
                }
                // Only a resume after ON_STOP rebuilds the recorder; a fresh VadWrapper starts
                // from its default noise floor.
                Lifecycle.Event.ON_START -> if (isLifecyclePaused.value) {
                    isLifecyclePaused.value = false
                    runCatching { bgmMediaPlayer.value?.start() }
                    val wrapper = VadWrapper(context)
                    vadWrapper.value = wrapper
                    recorder.value = createRecorder(wrapper).also { it.start() }
                    callState.value = "listening"
                    statusText.value = "我在听，你请说"
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's dispose result; it receives the observer that was added here.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on Unit, so it runs once while the screen stays composed.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view.rootView.keepScreenOn = true
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // SCREEN_BRIGHT_WAKE_LOCK is deprecated, hence the suppression; acquire is called with no
        // timeout.
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "AIFriend:HardwareVoiceCall",
        ).also { it.acquire() }
        // The keep-screen-on view, the wake lock and all call state are handed to the dispose
        // result.
        HardwareVoiceCallDisposable(
            this, view, activity, btVoice, wakeLock, pcmBuffer, player, recorder, vadWrapper, vadSession, replySession,
            transitionMediaPlayer, bgmMediaPlayer, greetingMediaPlayer, pendingAsrCount,
        )
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The device video is drawn only for a non-blank URL, muted so it does not compete with
        // the call audio.
        device?.hardwareTypeVideoUrl?.takeIf { it.isNotBlank() }?.let { url ->
            LoopingVideo(url, Modifier.fillMaxSize(), muted = true, contentScale = VideoContentScale.Cover)
        }
        Text(
            deviceName,
            Modifier.align(Alignment.TopCenter).padding(top = 40.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                statusText.value,
                Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.2f)).padding(horizontal = 18.dp, vertical = 9.dp),
                color = Color.White,
            )
            // Retry is offered only in the error state; cleanup nulls vadSession so the guard in
            // startListening lets it reopen.
            if (callState.value == "error") {
                TextButton(onClick = {
                    cleanup()
                    startListening()
                }) { Text("重新开始", color = Color.White) }
            }
            Spacer(Modifier.height(8.dp))
            // Teardown runs before onBack so nothing keeps recording or playing after the screen
            // is left.
            TextButton(
                onClick = {
                    cleanup()
                    onBack()
                },
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFD8A7B1)),
            ) { VoiceCallExitLabel() }
        }
    }
}

/** Tears the whole call down: microphone, VAD, both sockets, the players and any queued PCM. */
internal fun cleanupHardwareVoiceCall(
    pcmBuffer: MutableList<ByteArray>,
    player: PcmAudioPlayer,
    btVoice: BluetoothVoiceCallState,
    recorderDelegate: MutableState<PcmAudioRecorder?>,
    vadWrapperDelegate: MutableState<VadWrapper?>,
    vadSessionDelegate: MutableState<ClientVadSocketSession?>,
    replySessionDelegate: MutableState<VoiceSocketSession?>,
    transitionMediaPlayerDelegate: MutableState<MediaPlayer?>,
    bgmMediaPlayerDelegate: MutableState<MediaPlayer?>,
    greetingMediaPlayerDelegate: MutableState<MediaPlayer?>,
    pendingAsrCountDelegate: MutableIntState,
) {
    // The recorder stops first, so no further frame reaches the VAD or the socket while they are
    // closed.
    recorderDelegate.value?.stop()
    recorderDelegate.value = null
    vadWrapperDelegate.value?.close()
    vadWrapperDelegate.value = null
    vadSessionDelegate.value?.close?.invoke()
    vadSessionDelegate.value = null
    replySessionDelegate.value?.close?.invoke()
    replySessionDelegate.value = null
    player.stop()
    pcmBuffer.clear()
    // Each release is wrapped so one failing player does not stop the others, and every holder is
    // nulled either way.
    listOf(transitionMediaPlayerDelegate, bgmMediaPlayerDelegate, greetingMediaPlayerDelegate).forEach { delegate ->
        runCatching { delegate.value?.release() }
        delegate.value = null
    }
    // Reset so that recognition answers arriving for the old session cannot carry a count into the
    // next one.
    pendingAsrCountDelegate.intValue = 0
    btVoice.manager.stopBluetoothSco()
}

/** Nothing was heard in a segment: once no segment is pending, the call listens again. */
internal fun handleHardwareAsrEmpty(
    pendingAsrCount: MutableIntState,
    callState: MutableState<String>,
    statusText: MutableState<String>,
    player: PcmAudioPlayer,
    pcmPlayerStarted: MutableState<Boolean>,
    text: String,
) {
    // Settles one pending segment, never going below 0.
    pendingAsrCount.intValue = (pendingAsrCount.intValue - 1).coerceAtLeast(0)
    // The call returns to listening only once no segment is pending and nothing else has moved it
    // on; a reply that started meanwhile keeps its playing state.
    if (pendingAsrCount.intValue == 0 && callState.value == "processing") callState.value = "listening"
    statusText.value = text
}

/** The recognition stream failed: the call stops playing and shows the error. */
internal fun handleHardwareAsrError(
    pendingAsrCount: MutableIntState,
    callState: MutableState<String>,
    statusText: MutableState<String>,
    player: PcmAudioPlayer,
    pcmPlayerStarted: MutableState<Boolean>,
    text: String,
) {
    // An error drops every pending segment at once, unlike the empty case, which settles only one.
    pendingAsrCount.intValue = 0
    player.stop()
    pcmPlayerStarted.value = false
    callState.value = "error"
    statusText.value = text
}

/** Moves the background music's volume to the target over BGM_FADE_DURATION_MS, in ten steps. */
internal fun fadeBgmVolume(
    scope: CoroutineScope,
    bgmMediaPlayerState: MutableState<MediaPlayer?>,
    bgmCurrentVolumeState: MutableState<Float>,
    targetVolume: Float,
) {
    // The start point is read once, when the fade is launched.
    val from = bgmCurrentVolumeState.value
    scope.launch {
        for (step in 1..10) {
            // Linear steps from the start to the target: from 0.6 towards 0.2, step 1 gives 0.56
            // and step 10 gives exactly 0.2.
            val volume = from + (targetVolume - from) * step / 10
            // With no player, the step only updates the stored volume, so a player created later
            // starts from the faded level.
            runCatching { bgmMediaPlayerState.value?.setVolume(volume, volume) }
            bgmCurrentVolumeState.value = volume
            // Each of the ten waits is a tenth of the fade duration, so the whole fade takes about
            // BGM_FADE_DURATION_MS.
            delay(BuildConfig.BGM_FADE_DURATION_MS / 10L)
        }
    }
}
