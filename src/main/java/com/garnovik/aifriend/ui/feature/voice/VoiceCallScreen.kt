/*
 * Runs a full-screen voice call: microphone frames pass through a VadWrapper, each finished speech
 * segment is sent over a client VAD socket, and recognized text becomes a chat turn that opens a
 * reply stream. The reply stream's events drive PCM playback, muted MediaPlayers and the status
 * text. All call state lives in remembered Compose state, and callState takes the strings "idle",
 * "processing", "listening", "recording", "playing", "error" and "paused". The shared counter
 * replyGeneration goes up on every new reply and every barge-in, and each event handler compares
 * it with the value it captured, so late events from a replaced stream are dropped. A lifecycle
 * observer pauses audio on stop and rebuilds the VAD and recorder on start, while a disposable
 * effect holds the screen on and releases every player.
 */
package com.garnovik.aifriend.ui.feature.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.garnovik.aifriend.data.model.LastSessionPayload
import com.garnovik.aifriend.data.repository.ClientVadSocketSession
import com.garnovik.aifriend.data.repository.VoiceReplyEvent
import com.garnovik.aifriend.data.repository.VoiceRepository
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.SurfaceBg
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.media.LoopingVideo
import com.garnovik.aifriend.ui.media.VideoContentScale
import com.garnovik.aifriend.ui.media.mediaUrl
import com.garnovik.aifriend.util.PcmAudioPlayer
import com.garnovik.aifriend.util.PcmAudioRecorder
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.rememberBluetoothVoiceCall
import com.garnovik.aifriend.util.requestBluetoothPermissionIfNeeded
import com.garnovik.aifriend.vad.VadWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Builds and owns the whole call. Nothing here outlives the composition: every player, session and
 * lock is torn down in the second DisposableEffect.
 */
@Composable
fun VoiceCallScreen(
    token: String,
    session: LastSessionPayload?,
    heroVideoUrl: String,
    heroImageUrl: String,
    onBack: () -> Unit,
    onLoadCurrentChat: () -> Unit,
    onInsufficientCredits: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Walks the ContextWrapper chain. It is null when no Activity is found, which is why the
    // window calls below use ?.
    val activity = remember { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Created once per composition, with a lenient Json that ignores unknown keys in server
    // payloads.
    val repository = remember {
        VoiceRepository(
            Json {
                ignoreUnknownKeys = true
            },
        )
    }
    // Kept for the whole screen. cleanup only stops it, and it is released in onDispose.
    val player = remember { PcmAudioPlayer() }
    val btVoice = rememberBluetoothVoiceCall()
    // A non-null vadSession works as the "already listening" flag that startListening checks, and
    // cleanup resets it to null.
    val vadSessionState = remember { mutableStateOf<ClientVadSocketSession?>(null) }
    var vadSession by vadSessionState
    val replySessionState = remember { mutableStateOf<VoiceSocketSession?>(null) }
    var replySession by replySessionState
    val recorderState = remember { mutableStateOf<PcmAudioRecorder?>(null) }
    var recorder by recorderState
    val vadWrapperState = remember { mutableStateOf<VadWrapper?>(null) }
    var vadWrapper by vadWrapperState
    val callStateState = remember { mutableStateOf("idle") }
    var callState by callStateState
    val statusTextState = remember { mutableStateOf("正在准备语音") }
    var statusText by statusTextState
    var micLevel by remember { mutableStateOf(0f) }
    val assistantDraftState = remember { mutableStateOf("") }
    val isCorpusReplyState = remember { mutableStateOf(false) }
    // Turn ids start at 1 and only grow, so they are never reused after the list is trimmed.
    var localTurnId by remember { mutableIntStateOf(1) }
    val voiceTurns = remember { mutableStateListOf<VoiceTurnUi>() }
    // One instance is reused for every corpus clip through reset(), and it is released only on
    // dispose.
    val corpusMediaPlayer = remember { MediaPlayer() }
    val transitionMediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var transitionMediaPlayer by transitionMediaPlayerState
    // Holds PCM chunks that arrive while a transition clip is playing. They are flushed in order
    // when the clip completes.
    val pcmBuffer = remember { mutableListOf<ByteArray>() }
    val isTransitioningState = remember { mutableStateOf(false) }
    var isTransitioning by isTransitioningState
    val pcmPlayerStartedState = remember { mutableStateOf(false) }
    var pcmPlayerStarted by pcmPlayerStartedState
    // The generation stamp checked by every reply event. A handler whose captured gen differs from
    // this value returns without acting.
    val replyGenerationState = remember { mutableIntStateOf(0) }
    var replyGeneration by replyGenerationState
    // Set only by ON_STOP, so ON_START rebuilds audio only after a real stop and not on the first
    // start.
    val isLifecyclePausedState = remember { mutableStateOf(false) }
    var isLifecyclePaused by isLifecyclePausedState

    fun cleanup() = cleanupVoiceCall(player, btVoice, recorderState, vadWrapperState, vadSessionState, replySessionState)

    /** 追加一个新聊天轮次；历史超 30 条时裁剪最旧的。 */
    fun addTurn(text: String): Int {
        // Post-increment returns the current id and then advances the counter: the first call
        // returns 1 and leaves 2.
        val id = localTurnId++
        voiceTurns += VoiceTurnUi(id = id, userText = text)
        // With 31 turns this becomes removeRange(0, 1), which drops only the oldest turn.
        if (voiceTurns.size > 30) voiceTurns.removeRange(0, voiceTurns.size - 30)
        return id
    }

    // Returns without doing anything when there is no current session.
    fun startReply(text: String, turnId: Int) {
        val currentSession = session ?: return
        // Every event lambda below captures this gen. Any later startReply or barge-in makes it
        // stale.
        val gen = ++replyGeneration
        Log.d("VoiceCall", "[reply] start gen=$gen content=${text.take(40)}… turnId=$turnId")

        // The previous stream is closed and the calling thread pauses for 50 ms before the new
        // stream is opened.
        replySession?.let { old ->
            old.close()
            replySession = null
            Thread.sleep(50)
        }
        // Clears all playback state left by the previous reply, so none of its audio or buffered
        // PCM carries into this one.
        player.stop()
        transitionMediaPlayer?.release()
        transitionMediaPlayer = null
        pcmPlayerStarted = false
        pcmBuffer.clear()
        isTransitioning = false

        callState = "playing"
        statusText = "正在生成语音"
        assistantDraftState.value = ""
        // Of the device languages only "en" and "ru" are passed on. "zh" and every other language
        // become null. For example fr gives null, zh gives null and ru gives "ru".
        replySession = repository.openVoiceReplyStream(
            token = token,
            sessionId = currentSession.sessionId,
            content = text,
            language = Locale.getDefault().language.takeIf { it == "en" || it == "ru" || it == "zh" }
                ?.takeIf { it != "zh" },
        ) { event ->
            scope.launch {
                handleVoiceReply(
                    gen, event, player, turnId, pcmBuffer, onInsufficientCredits, replyGenerationState, callStateState,
                    assistantDraftState, voiceTurns, statusTextState, isCorpusReplyState, corpusMediaPlayer,
                    isTransitioningState, pcmPlayerStartedState, btVoice, transitionMediaPlayerState, replySessionState,
                    isLifecyclePausedState,
                )
            }
        }
    }

    /** 录音器：把每帧交给 VAD，说话开始时打断正在播放的回复，说话结束时发送语音段。 */
    fun createVadRecorder(wrapper: VadWrapper): PcmAudioRecorder =
        PcmAudioRecorder(
            { pcm ->
                val wasSpeaking = wrapper.isSpeaking()
                // Comparing isSpeaking() before and after the frame turns the VAD state into
                // edges: false→true is speech start and true→false is speech end.
                wrapper.processFrame(pcm)
                val nowSpeaking = wrapper.isSpeaking()
                if (!wasSpeaking && nowSpeaking) {
                    Log.d("VoiceCall", "[vad] SpeechStart callState=$callState")
                    // This is a barge-in. Bumping replyGeneration makes every pending event of the
                    // old stream drop itself before the stream is closed and its audio stopped.
                    if (callState == "playing") {
                        replyGeneration++
                        replySession?.close?.invoke()
                        replySession = null
                        player.stop()
                        // A corpus clip stops too; stop() throws when no clip was ever prepared.
                        runCatching { corpusMediaPlayer.stop() }
                        isCorpusReplyState.value = false
                        isTransitioning = false
                        transitionMediaPlayer?.release()
                        transitionMediaPlayer = null
                        pcmBuffer.clear()
                    }
                    callState = "recording"
                    statusText = "正在听你说话"
                }
                if (wasSpeaking && !nowSpeaking) {
                    // An empty drained segment is ignored and nothing is sent.
                    val segment = wrapper.drainSpeechPcm()
                    if (segment.isNotEmpty()) {
                        Log.d("VoiceCall", "[vad] SpeechEnd pcmSize=${segment.size} → sending")
                        // If a reply is still playing, callState stays "playing", so the wave and
                        // status keep showing the reply.
                        if (callState != "playing") {
                            callState = "processing"
                            statusText = "正在识别语音"
                        }
                        // The recognition result comes back through the onAsrResult, onAsrEmpty or
                        // onError callbacks given in startListening.
                        vadSession?.sendSpeechSegment?.invoke(segment)
                    }
                }
            },
            { level -> micLevel = level },
            btVoice.manager,
        )

    // Whitespace-only results are treated as nothing heard and return straight to listening.
    fun handleAsrResult(text: String) {
        val cleaned = text.trim()
        if (cleaned.isBlank()) {
            callState = "listening"
            statusText = "没听清，再说一次吧"
            return
        }

        val turnId = addTurn(cleaned)
        // The new turn first shows an empty, finished AI reply; the reply's text then streams in.
        updateTurn(voiceTurns, turnId, "", streaming = false)
        statusText = "正在思考回复"
        startReply(cleaned, turnId)
    }

    fun handleAsrError(message: String) {
        callState = "error"
        statusText = message
    }

    fun startListening() {
        // Both preconditions put the screen into the error state without touching the microphone.
        if (token.isBlank()) {
            callState = "error"
            statusText = "登录会话失效"
            return
        }
        if (session == null) {
            callState = "error"
            statusText = "未找到当前会话"
            return
        }
        // Repeated calls do nothing while a VAD session is open. Only cleanup makes a new start
        // possible.
        if (vadSession != null) return

        try {
            callState = "processing"
            statusText = "正在打开麦克风"

            // Receivers are registered before the stream and recorder start.
            btVoice.manager.registerReceivers()

            vadSession = repository.openClientVadStream(
                token = token,
                onAsrResult = { text -> handleAsrResult(text) },
                onAsrEmpty = { text ->
                    callState = "listening"
                    statusText = text
                },
                onError = { message -> handleAsrError(message) },
                onOpen = {
                    callState = "listening"
                    statusText = "我在听，你请说"
                },
                onClosed = {
                    if (callState != "idle") {
                        callState = "error"
                        statusText = "语音连接已断开"
                    }
                },
            )

            // The VAD and recorder are created only after the socket is opened, so the first
            // speech segment has a session to go to.
            val wrapper = VadWrapper(context)
            vadWrapper = wrapper
            val newRecorder = createVadRecorder(wrapper)
            newRecorder.start()
            recorder = newRecorder
            // The recorder reports its input device, and the UI shows it below the status text.
            btVoice.inputDeviceLabel = newRecorder.currentInputDevice
        } catch (error: Exception) {
            // Any failure tears down whatever part was already set up. The exception message is
            // shown, or a fixed hint when there is none.
            cleanup()
            callState = "error"
            statusText = error.message ?: "麦克风不可用，请检查权限后重试"
        }
    }

    // Used only when RECORD_AUDIO is not yet granted. A denial leaves the screen in the error
    // state.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startListening()
        else {
            callState = "error"
            statusText = "麦克风权限已被拒绝"
        }
    }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        onLoadCurrentChat()
    }

    // Runs again when the session id or token changes. The vadSession guard in startListening
    // stops a second stream from opening while one is already open.
    LaunchedEffect(session?.sessionId, token) {
        if (session != null && token.isNotBlank()) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED

            if (granted) {
                // The Bluetooth permission request is made only on this path, where the microphone
                // was already granted.
                requestBluetoothPermissionIfNeeded(context, btVoice.btPermissionLauncher)
                startListening()
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_STOP stops the recorder, the reply and the VAD wrapper but keeps vadSession open.
    // ON_START therefore only needs a fresh wrapper and recorder.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    Log.d("VoiceCall", "[lifecycle] ON_STOP - pausing audio")
                    isLifecyclePaused = true
                    recorder?.stop()
                    player.stop()
                    transitionMediaPlayer?.release()
                    transitionMediaPlayer = null
                    isTransitioning = false
                    pcmBuffer.clear()
                    vadWrapper?.close()
                    vadWrapper = null
                    replySession?.close?.invoke()
                    replySession = null
                    callState = "paused"
                }
                Lifecycle.Event.ON_START -> {
                    // Only resumes after a pause set by ON_STOP. The first ON_START after entering
                    // the screen does nothing here.
                    if (isLifecyclePaused) {
                        Log.d("VoiceCall", "[lifecycle] ON_START - resuming audio")
                        isLifecyclePaused = false

                        // A new wrapper is needed because ON_STOP closed the old one.
                        val wrapper = VadWrapper(context)
                        vadWrapper = wrapper
                        val newRecorder = createVadRecorder(wrapper)
                        newRecorder.start()
                        recorder = newRecorder
                        callState = "listening"
                        statusText = "我在听，你请说"
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer keeps a replaced lifecycle owner from calling back into this
        // composition.
        VoiceCallLifecycleDisposable(lifecycleOwner, observer)
    }

    // The screen is kept on in three ways: the window flag, the root view flag and a bright wake
    // lock. The wake lock uses a deprecated level, which is why the warning is suppressed.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view.rootView.keepScreenOn = true

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "AIFriend:VoiceCall",
        ).also { it.acquire() }

        VoiceCallDisposeEffect(
            this, view, activity, btVoice, wakeLock, player, recorderState, vadWrapperState, vadSessionState,
            replySessionState, corpusMediaPlayer, transitionMediaPlayerState,
        )
    }

    // The layers are drawn back to front: image, muted looping video, gradient scrim, then the
    // controls on top.
    Box(modifier = Modifier.fillMaxSize().background(SurfaceBg)) {
        VoiceMediaBackground(heroImageUrl = heroImageUrl)

        if (heroVideoUrl.isNotBlank()) {
            LoopingVideo(
                url = heroVideoUrl,
                modifier = Modifier.fillMaxSize(),
                muted = true,
                autoPlay = true,
                contentScale = VideoContentScale.Cover,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.16f),
                            Color.Transparent,
                            SurfaceBg.copy(alpha = 0.42f),
                        ),
                    ),
                ),
        )

        // cleanup runs before onBack, so the microphone and sockets are closed before the screen
        // leaves.
        TextButton(
            onClick = {
                cleanup()
                onBack()
            },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 28.dp, bottom = 34.dp)
                .size(44.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.72f)),
            content = ComposableSingletonsVoiceCallScreen.backToChatIcon,
        )

        // Falls back to a fixed title when there is no session.
        Text(
            text = session?.displayName ?: "Daiyan",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 30.dp),
            color = TextMain,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )

        // One character per line gives a vertical label.
        Text(
            text = "内\n容\n由\nAI\n生\n成",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 32.dp, top = 82.dp),
            color = PinkDeep,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            lineHeight = MaterialTheme.typography.labelMedium.lineHeight,
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The latest turn: what was heard, then the reply as it streams in.
            voiceTurns.lastOrNull()?.let { turn ->
                Text(turn.userText, color = TextMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                if (turn.assistantText.isNotBlank()) {
                    Text(turn.assistantText, color = TextMain, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(10.dp))
            }
            // The wave moves only while recording or playing. Its level always comes from the
            // microphone.
            VoiceWave(active = callState == "recording" || callState == "playing", level = micLevel)
            Spacer(Modifier.height(10.dp))
            Text(
                text = statusText,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = 0.62f))
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                color = TextMain,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            if (btVoice.inputDeviceLabel.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                val label = btVoice.inputDeviceLabel
                // Labels that contain 蓝牙 get a headphone icon, and all other labels get a phone
                // icon.
                val display = when {
                    label.contains("蓝牙") -> "🎧 $label"
                    else -> "📱 $label"
                }
                Text(
                    text = display,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.42f))
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
            if (callState == "error") {
                Spacer(Modifier.height(12.dp))
                // Shown only in the error state. cleanup runs first so that vadSession is null and
                // startListening's guard lets it through.
                TextButton(
                    onClick = {
                        cleanup()
                        startListening()
                    },
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.74f)),
                    content = ComposableSingletonsVoiceCallScreen.retryLabel,
                )
            }
        }
    }
}

@Composable
private fun VoiceMediaBackground(heroImageUrl: String) {
    if (heroImageUrl.isNotBlank()) {
        AsyncImage(
            model = mediaUrl(heroImageUrl),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .background(SurfaceBg),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = Modifier.fillMaxSize().background(SurfaceBg))
    }
}

@Composable
private fun VoiceWave(active: Boolean, level: Float = 0f) {
    // An active level is clamped to 0.1..1. When inactive, the value is not used, because
    // heightScale is then 1.
    val clampedLevel = if (active) level.coerceIn(0.1f, 1f) else 0.3f

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Heights and shape weights mirror around the center bar. With level 0.6 the center bar
        // scales by 1 + 0.5 × 1 × 0.8 = 1.4, giving 28 dp, and the outer bars by 1.24, giving
        // about 9.9 dp. Level 0 clamps to 0.1 and gives scale 1.
        listOf(8.dp, 14.dp, 20.dp, 14.dp, 8.dp).forEachIndexed { index, height ->
            val shape = listOf(0.6f, 0.9f, 1f, 0.9f, 0.6f)[index]
            val heightScale = if (active) 1f + (clampedLevel - 0.1f) * shape * 0.8f else 1f
            Box(
                modifier = Modifier
                    .size(width = 5.dp, height = height * heightScale)
                    .clip(RoundedCornerShape(99.dp))
                    .background(PinkDeep.copy(alpha = if (active) 0.82f else 0.42f)),
            )
        }
    }
}

/**
 * Unwraps baseContext until an Activity is found. It returns null as soon as a context is not a
 * ContextWrapper.
 */
internal fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

// Stops the recorder first, so no new frames reach a VAD wrapper or session that is being
// closed. It leaves callState unchanged for the caller to set, and it keeps player and
// corpusMediaPlayer alive so listening can start again.
internal fun cleanupVoiceCall(
    player: PcmAudioPlayer,
    btVoice: BluetoothVoiceCallState,
    recorderDelegate: MutableState<PcmAudioRecorder?>,
    vadWrapperDelegate: MutableState<VadWrapper?>,
    vadSessionDelegate: MutableState<ClientVadSocketSession?>,
    replySessionDelegate: MutableState<VoiceSocketSession?>,
) {
    var recorder by recorderDelegate
    var vadWrapper by vadWrapperDelegate
    var vadSession by vadSessionDelegate
    var replySession by replySessionDelegate

        recorder?.stop()
        recorder = null
        vadWrapper?.close()
        vadWrapper = null
        vadSession?.close?.invoke()
        vadSession = null
        replySession?.close?.invoke()
        replySession = null
        player.stop()
        btVoice.manager.stopBluetoothSco()
}

/** 就地更新指定轮次的 AI 回复文本和生成状态。 */
internal fun updateTurn(voiceTurns: SnapshotStateList<VoiceTurnUi>, id: Int, text: String, streaming: Boolean) {
    // A turn that was trimmed away gives -1, and the update is then skipped without error.
    val idx = voiceTurns.indexOfFirst { it.id == id }
    if (idx >= 0) {
        val old = voiceTurns[idx]
        // Swapping in a copy, rather than changing the item in place, is what lets the snapshot
        // list notify readers.
        voiceTurns[idx] = old.copy(assistantText = text, loading = streaming)
    }
}
