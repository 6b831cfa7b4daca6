/*
 * Draws the chat page: a wallet header, an icon row that toggles a friends or hardware panel and
 * opens the reset dialog, the message list, and an input row that switches between typing and
 * hold-to-talk. What is shown comes from AIFriendUiState, and what the user does goes out through
 * ChatActions. The text field has its own dictation mic: startDraftMic opens a client VAD stream,
 * runs recorder PCM through a VadWrapper, sends each finished speech segment and appends
 * recognised text to the field. Its seven MutableState<Any?> holders are shared by the screen, the
 * lifecycle observer and the top-level draft-mic helpers.
 */
package com.garnovik.aifriend.ui.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnovik.aifriend.R
import com.garnovik.aifriend.data.local.VoiceMessageMetadata
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.HardwareDeviceItem
import com.garnovik.aifriend.data.repository.ClientVadSocketSession
import com.garnovik.aifriend.data.repository.VoiceRepository
import com.garnovik.aifriend.ui.component.AppTextField
import com.garnovik.aifriend.ui.component.ConfirmDialog
import com.garnovik.aifriend.ui.design.PageBg
import com.garnovik.aifriend.ui.design.Pink
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.SurfaceBg
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.media.LoopingVideo
import com.garnovik.aifriend.ui.state.AIFriendUiState
import com.garnovik.aifriend.util.PcmAudioRecorder
import com.garnovik.aifriend.vad.VadWrapper
import kotlinx.serialization.json.Json

/** What the chat screen does; each is a prepared ViewModel callback or a navigation. */
class ChatActions(
    val onSend: (String) -> Unit,
    val onStop: () -> Unit,
    val onVoiceStart: (Boolean) -> Unit,
    val onVoiceEnd: () -> Unit,
    val onVoiceCancel: () -> Unit,
    val onVoicePermissionDenied: () -> Unit,
    val onClearVoiceTranscriptDraft: () -> Unit,
    val onResetChat: () -> Unit,
    val onLoadSessions: () -> Unit,
    val onOpenSession: (ChatSessionListItem) -> Unit,
    val onDeleteSession: (Long) -> Unit,
    val onAddFriend: () -> Unit,
    val onLoadHardwareDevices: () -> Unit,
    val onOpenDevice: (HardwareDeviceItem) -> Unit,
    val onVoiceCall: () -> Unit,
    val onSettings: () -> Unit,
    val onSessionList: () -> Unit,
)

/**
 * Panel, dialog and input flags are kept with remember rather than in AIFriendUiState, so they
 * start over whenever the screen enters composition again.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(state: AIFriendUiState, displayName: String, actions: ChatActions) {
    val context = LocalContext.current
    /**
     * Typed as Any? so the same holder can go to DraftMicTranscriptCallback and to helpers such as
     * handleDraftMicTranscript that take MutableState<Any?>; each write shown stores a String,
     * which the cast on the next line relies on.
     */
    val inputState = remember { mutableStateOf<Any?>("") }
    val input = inputState.value as String
    var voiceMode by remember { mutableStateOf(false) }
    var friendsOpen by remember { mutableStateOf(false) }
    var editingFriends by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<ChatSessionListItem?>(null) }
    val hardwarePanelOpen = remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var resetVideoShown by remember { mutableStateOf(false) }
    /**
     * Set only while a permission request started by startVoicePress is open; the launcher result
     * clears it.
     */
    val pendingVoiceStart = remember { mutableStateOf(false) }
    /**
     * A grant only clears the pending flag and does not start recording, so the user has to press
     * again; a refusal goes to onVoicePermissionDenied.
     */
    val recordAudioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingVoiceStart.value = false
        if (!granted) actions.onVoicePermissionDenied()
    }

    // The draft mic: speech recognised through the VAD stream is appended to the text field.
    val draftRecorder = remember { mutableStateOf<Any?>(null) }
    /**
     * Like inputState these holders are Any?: recorder, wrapper and session are null while the mic
     * is off, and the Boolean flags are read with == true.
     */
    val draftVadWrapper = remember { mutableStateOf<Any?>(null) }
    val draftVadSession = remember { mutableStateOf<Any?>(null) }
    val draftMicActive = remember { mutableStateOf<Any?>(false) }
    val draftMicSpeaking = remember { mutableStateOf<Any?>(false) }
    /**
     * True from sending a segment until a transcript or an empty result comes back; cleanup also
     * clears it.
     */
    val draftMicAwaitingAsr = remember { mutableStateOf<Any?>(false) }
    /**
     * Marks that the mic should start once the permission answer arrives; cleanupDraftMic resets
     * it, which cancels that start.
     */
    val pendingDraftMicPermission = remember { mutableStateOf<Any?>(false) }
    /**
     * Remembered so one repository serves every recomposition; ignoreUnknownKeys lets parsing skip
     * JSON fields that have no matching property.
     */
    val repository = remember { VoiceRepository(Json { ignoreUnknownKeys = true }) }
    /**
     * Callers check that the mic is off and that the permission is held before calling; nothing in
     * here checks either.
     */
    fun startDraftMic() {
        val wrapper = VadWrapper(context)
        draftVadWrapper.value = wrapper
        // The stream is opened and stored before the recorder starts, so the first finished
        // segment finds a session. Transcript, error and close each get a callback object built
        // from the same holders, an empty result only clears the awaiting flag and leaves the mic
        // running, and onOpen does nothing.
        draftVadSession.value = repository.openClientVadStream(
            token = state.token,
            onAsrResult = DraftMicTranscriptCallback(
                draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
                pendingDraftMicPermission, inputState,
            ),
            onAsrEmpty = { draftMicAwaitingAsr.value = false },
            onError = DraftMicErrorCallback(
                draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
                pendingDraftMicPermission,
            ),
            onOpen = {},
            onClosed = DraftMicFinishedCallback(
                draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
                pendingDraftMicPermission,
            ),
        )
        // Each PCM frame goes through the VAD, and a segment is cut on the falling edge of
        // isSpeaking. Example: with frames reading speaking, speaking, silent, the third frame
        // sees wasSpeaking true and isSpeaking false, so the buffered speech is drained and sent.
        draftRecorder.value = PcmAudioRecorder({ pcm ->
            val wasSpeaking = wrapper.isSpeaking()
            wrapper.processFrame(pcm)
            draftMicSpeaking.value = wrapper.isSpeaking()
            if (wasSpeaking && !wrapper.isSpeaking()) {
                val segment = wrapper.drainSpeechPcm()
                // An empty drain sends nothing and leaves the awaiting flag unchanged.
                if (segment.isNotEmpty()) {
                    draftMicAwaitingAsr.value = true
                    (draftVadSession.value as ClientVadSocketSession?)?.sendSpeechSegment?.invoke(segment)
                }
            }
        }).also { it.start() }
        // Set last; it switches the mic icon to listening and makes the next tap stop the mic.
        draftMicActive.value = true
    }
    /**
     * The start runs only if the request is still pending, so a cleanup between the request and
     * the answer cancels it; the flag is cleared after either answer.
     */
    val draftMicPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingDraftMicPermission.value == true) startDraftMic() else if (!granted) actions.onVoicePermissionDenied()
        pendingDraftMicPermission.value = false
    }
    /**
     * Keyed on Unit, so it is set up once per entry into composition; the DraftMicDisposable it
     * returns is handed every draft-mic holder.
     */
    DisposableEffect(Unit) {
        DraftMicDisposable(
            draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
            pendingDraftMicPermission,
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    /**
     * Keyed on the lifecycle owner, so a different owner restarts the effect, and
     * ObserverDisposable is handed that owner and this observer.
     */
    DisposableEffect(lifecycleOwner) {
        // Leaving the app stops the draft mic; it is started again by hand.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // ON_STOP runs the full cleanup, including the pending permission flag, so a
                // permission answer that arrives afterwards does not start the mic.
                cleanupDraftMic(
                    draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
                    pendingDraftMicPermission,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // A transcript from hold-to-talk in draft mode goes into the text field once.
    LaunchedEffect(state.voiceTranscriptDraft) {
        // The effect restarts whenever the draft changes, including when it is cleared, and this
        // blank check makes that restart do nothing.
        if (state.voiceTranscriptDraft.isNotBlank()) {
            // This replaces whatever was typed, unlike the dictation mic, which appends.
            inputState.value = state.voiceTranscriptDraft
            actions.onClearVoiceTranscriptDraft()
        }
    }
    /**
     * Sessions are reloaded each time the friends panel opens, but not when it closes.
     */
    LaunchedEffect(friendsOpen) { if (friendsOpen) actions.onLoadSessions() }
    /**
     * Keyed on the hardware panel flag, so each open or close runs loadHardwareDevicesIfOpen with
     * the flag holder.
     */
    LaunchedEffect(hardwarePanelOpen.value) { loadHardwareDevicesIfOpen(actions.onLoadHardwareDevices, hardwarePanelOpen) }

    val messages = state.messages
    val listState = rememberLazyListState()
    /**
     * True while a send is in progress and the last turn has no reply yet; with no turns at all,
     * lastOrNull gives null, so the check is also true.
     */
    val showPending = state.sendingMessage && messages.lastOrNull()?.replyContent == null
    /**
     * Counts exactly the items the list below emits. Example: three turns while waiting for a
     * reply give 0 + 3 + 1 = 4, and no turns while not sending give 1 for the empty prompt.
     */
    val messageItemCount = (if (messages.isEmpty() && !showPending) 1 else 0) + messages.size + (if (showPending) 1 else 0)
    /**
     * Also keyed on assistantDraft, so streamed reply text scrolls the list even when the item
     * count stays the same.
     */
    LaunchedEffect(messageItemCount, state.assistantDraft) { scrollToLatestMessage(messageItemCount, listState) }
    /**
     * Used as the pointerInput key below, so the drag handler restarts whenever the keyboard shows
     * or hides.
     */
    val keyboardVisible = WindowInsets.isImeVisible
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    /**
     * imePadding lifts the input row above the on-screen keyboard.
     */
    Column(Modifier.fillMaxSize().background(PageBg).safeDrawingPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(displayName, Modifier.weight(1f), color = TextMain, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Image(painterResource(R.drawable.ic_wallet_gold), "金币", Modifier.size(20.dp))
            Text(" ${state.wallet.goldBalance}  ", color = TextMain)
            Image(painterResource(R.drawable.ic_wallet_silver), "银币", Modifier.size(20.dp))
            Text(" ${state.wallet.silverBalance}", color = TextMain)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The two panels never show together: opening either one closes the other.
            ChatIcon(R.drawable.ic_chat_switch_friend, "切换好友") { friendsOpen = !friendsOpen; hardwarePanelOpen.value = false }
            ChatIcon(R.drawable.ic_hardware_companion_placeholder, "硬件伙伴") { hardwarePanelOpen.value = !hardwarePanelOpen.value; friendsOpen = false }
            // Only opens the confirm dialog; the reset itself runs from that dialog's confirm
            // button.
            ChatIcon(R.drawable.ic_chat_memory, "清除记忆") { confirmReset = true }
            ChatIcon(R.drawable.ic_chat_phone, "语音通话", actions.onVoiceCall)
            ChatIcon(R.drawable.ic_chat_settings, "设置", actions.onSettings)
        }
        if (friendsOpen) {
            FriendsPanel(state, editingFriends, { editingFriends = !editingFriends }, actions, onDelete = { pendingDelete = it })
        }
        if (hardwarePanelOpen.value) {
            HardwarePanel(state, actions.onOpenDevice)
        }
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(keyboardVisible) { keyboardDismissDrag(keyboardVisible, keyboardController, focusManager) },
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (messages.isEmpty() && !showPending) item { ChatEmptyPromptItem() }
            items(messages, contentType = ChatMessageNullContentType) { turn -> ChatTurnBubbles(turn, state) }
            if (showPending) {
                // ChatBubbleItem stands in until the first streamed text arrives, and after that
                // the draft shows as an assistant bubble.
                item { if (state.assistantDraft.isBlank()) ChatBubbleItem() else ChatBubble(state.assistantDraft, false, false) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatIcon(if (voiceMode) R.drawable.ic_chat_keyboard else R.drawable.ic_chat_voice_toggle, if (voiceMode) "键盘" else "按住说话模式") {
                voiceMode = !voiceMode
            }
            if (voiceMode) {
                // Transcribing is checked first, so it wins when both flags are true.
                val label = when {
                    state.transcribingVoice -> "正在识别…"
                    state.voiceRecording -> "松开 发送"
                    else -> "按住 说话"
                }
                Box(
                    Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(if (state.voiceRecording) PinkDeep else Color.White)
                        .pointerInput(state.sendingMessage, state.transcribingVoice) {
                            // The gesture handler is restarted only when sendingMessage or
                            // transcribingVoice changes, so those are the values it receives.
                            voicePressGestures(
                                state.sendingMessage, state.transcribingVoice, actions.onVoiceEnd, actions.onVoiceCancel, context,
                                actions.onVoiceStart, recordAudioPermissionLauncher, pendingVoiceStart,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(label, color = TextMain) }
            } else {
                // Every edit writes the new text straight into inputState.
                AppTextField(input, { inputState.value = it }, "和 TA 说点什么吧", Modifier.weight(1f))
                ChatIcon(
                    if (draftMicActive.value == true) R.drawable.ic_chat_microphone_listening else R.drawable.ic_chat_microphone,
                    if (draftMicActive.value == true) "停止语音输入" else "语音输入",
                ) {
                    // A tap stops an active mic, starts it when the permission is held, and
                    // otherwise marks the start as pending and asks for the permission.
                    if (draftMicActive.value == true) {
                        cleanupDraftMic(
                            draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr,
                            pendingDraftMicPermission,
                        )
                    } else if (hasRecordPermission(context)) {
                        startDraftMic()
                    } else {
                        // Set before launching, so the launcher callback knows that this request
                        // came from the mic button.
                        pendingDraftMicPermission.value = true
                        draftMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            // While a reply is being sent, the stop button takes the send button's place; in voice
            // mode there is no send button otherwise.
            if (state.sendingMessage) {
                TextButton(onClick = actions.onStop) { Text("停止", color = PinkDeep) }
            } else if (!voiceMode) {
                ChatIcon(R.drawable.ic_chat_send, "发送") {
                    actions.onSend(input)
                    // The field is cleared only when the privacy notice has been accepted;
                    // otherwise the typed text stays in the field.
                    if (state.aiChatPrivacyConfirmed) inputState.value = ""
                }
            }
        }
    }

    /**
     * Confirming closes the dialog, shows the reset video and calls onResetChat in one step.
     */
    if (confirmReset) {
        ConfirmDialog(
            title = "清除记忆",
            message = "确认清除与 TA 的聊天记忆吗？",
            confirmText = "确认",
            cancelText = "取消",
            onDismiss = { confirmReset = false },
            onConfirm = {
                confirmReset = false
                resetVideoShown = true
                actions.onResetChat()
            },
        )
    }
    /**
     * The overlay plays the video once and closes when it ends or on any tap.
     */
    if (resetVideoShown) {
        Box(Modifier.fillMaxSize().background(SurfaceBg).clickable { resetVideoShown = false }) {
            LoopingVideo(state.clearChatHistoryVideoUrl, Modifier.fillMaxSize(), loop = false, onEnded = { resetVideoShown = false })
        }
    }
    /**
     * The dialog shows while a session waits for confirmation, and confirming deletes that session
     * by its sessionId.
     */
    pendingDelete?.let { item ->
        ConfirmDialog(
            title = "温馨提醒",
            message = "确认清除(${item.profile.displayName})密友记忆吗？",
            confirmText = "确认",
            cancelText = "取消退出",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                actions.onDeleteSession(item.session.sessionId)
            },
        )
    }
}

/** The AI-chat privacy notice that must be accepted before chatting. */
@Composable
fun AiChatPrivacyNotice(
    onReject: () -> Unit,
    onAgree: () -> Unit,
    rejectContent: @Composable RowScope.() -> Unit,
    agreeContent: @Composable RowScope.() -> Unit,
) {
    // Dismissing the dialog through onDismissRequest, as with a back press or an outside tap,
    // counts as a rejection.
    AlertDialog(
        onDismissRequest = onReject,
        icon = { Image(painterResource(R.drawable.ic_ai_privacy_main), null, Modifier.size(48.dp)) },
        title = { Text("AI 陪聊隐私说明") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row pairs an icon resource with its line of text.
                listOf(
                    R.drawable.ic_ai_privacy_content to "你发送的文字和语音会交给 AI 服务生成回复。",
                    R.drawable.ic_ai_privacy_recipient to "内容只用于为你生成回复，不向其他用户展示。",
                    R.drawable.ic_ai_privacy_retention to "聊天记录会保存到你删除或清除记忆为止。",
                    R.drawable.ic_ai_privacy_sensitive to "请不要发送身份证号、银行卡号等敏感信息。",
                ).forEach { (icon, text) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(icon), null, Modifier.size(28.dp))
                        Spacer(Modifier.size(8.dp))
                        Text(text, color = TextMain)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onAgree, content = agreeContent) },
        dismissButton = { TextButton(onClick = onReject, content = rejectContent) },
    )
}

@Composable
fun ChatBubble(text: String, isUser: Boolean, loading: Boolean) {
    // User bubbles sit on the right and the assistant's on the left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isUser) Pink else Color.White)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // loading shows a spinner in place of the text.
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = PinkDeep, strokeWidth = 2.dp)
            else Text(text, color = TextMain)
        }
    }
}

/** One turn: the user's message and, once it came, the reply; either may be a voice message. */
@Composable
private fun ChatTurnBubbles(turn: ChatTurn, state: AIFriendUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The user's voice message is looked up by the turn's messageId.
        val userVoice = state.voiceMessages[turn.messageId]
        if (userVoice != null) VoiceMessageBubble(userVoice, isUser = true) else ChatBubble(turn.content, true, false)
        // A turn without a reply stops here, and ChatScreen's pending item covers that wait.
        val reply = turn.replyContent ?: return@Column
        // The reply's voice is stored under its own key, derived from the same messageId.
        val replyKey = VoiceMessageStore.assistantMessageKey(turn.messageId)
        val replyVoice = state.voiceMessages[replyKey]
        when {
            replyVoice != null -> VoiceMessageBubble(replyVoice, isUser = false)
            // While the reply's voice is being generated, the bubble shows a spinner instead of
            // the reply text.
            replyKey in state.assistantVoiceGeneratingMessageIds -> ChatBubble(reply, false, true)
            else -> ChatBubble(reply, false, false)
        }
    }
}

/** A kept voice message: tap to play its file; its transcript is shown under it. */
@Composable
private fun VoiceMessageBubble(voice: VoiceMessageMetadata, isUser: Boolean) {
    var playing by remember { mutableStateOf(false) }
    // There is one player per file path; a new path gives a new player, and the DisposableEffect
    // keyed on it is set up again.
    val player = remember(voice.filePath) { MediaPlayer() }
    DisposableEffect(player) { VoiceMessageBubbleDisposable(this, player) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        Text(
            (if (playing) "■ " else "▶ ") + "${(voice.durationMs + 999) / 1000}″",
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (isUser) Pink else Color.White)
                .clickable {
                    if (playing) {
                        // A failing stop is ignored, and the icon still resets.
                        runCatching { player.stop() }
                        playing = false
                    } else {
                        runCatching {
                            // reset returns the player to its idle state, so a new data source can
                            // be set after an earlier playback.
                            player.reset()
                            player.setDataSource(voice.filePath)
                            // When playback completes, the icon flips back to play.
                            player.setOnCompletionListener { playing = false }
                            player.prepare()
                            player.start()
                            // Set only after start succeeds; a throw from any earlier step is
                            // swallowed by runCatching and leaves playing false.
                            playing = true
                        }
                    }
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = TextMain,
        )
        Text(voice.transcript, color = TextMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun FriendsPanel(
    state: AIFriendUiState,
    editing: Boolean,
    onToggleEditing: () -> Unit,
    actions: ChatActions,
    onDelete: (ChatSessionListItem) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(16.dp)).background(Pink).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("我的密友", Modifier.weight(1f), color = TextMain, fontWeight = FontWeight.Bold)
            TextButton(onClick = actions.onSessionList) { Text("聊天历史", color = TextMain) }
            TextButton(onClick = onToggleEditing) { Text(if (editing) "完成" else "编辑", color = TextMain) }
        }
        val sessions = state.sessions
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from sessionId, so items keep their identity when the session list
            // changes.
            items(
                sessions.size,
                ItemKeyAt({ (it as ChatSessionListItem).session.sessionId }, sessions),
                ChatSessionContentTypeAt(DefaultItemContentType, sessions),
            ) { index ->
                ChatSessionItemContent(sessions, state.currentSession?.sessionId, actions.onOpenSession, 64f, 84f, editing, onDelete)
                    .invoke(this, index)
            }
            // The add-friend tile always comes last in the row.
            item {
                Column(Modifier.clickable(onClick = actions.onAddFriend).padding(vertical = 5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(R.drawable.ic_chat_add_friend_placeholder), "添加好友", Modifier.size(64.dp, 84.dp))
                    Text("添加好友", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun HardwarePanel(state: AIFriendUiState, onOpenDevice: (HardwareDeviceItem) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(16.dp)).background(Pink).padding(8.dp)) {
        Text("硬件伙伴", color = TextMain, fontWeight = FontWeight.Bold)
        val devices = state.hardwareDevices
        // The empty-state text tells loading apart from having no bound devices; the list below is
        // then empty.
        if (devices.isEmpty()) {
            Text(if (state.hardwareLoading) "正在加载设备..." else "还没有绑定设备", color = TextMuted)
        }
        // Capped at 200 dp, so a long device list scrolls inside the panel.
        LazyColumn(Modifier.heightIn(max = 200.dp)) {
            // Items are keyed by deviceId.
            items(
                devices.size,
                HardwareCompanionDrawerItemKey({ (it as HardwareDeviceItem).deviceId }, devices),
                HardwareCompanionDrawerItemContentType(HardwareCompanionContentType, devices),
            ) { index -> HardwareCompanionDrawerItemContent(devices, onOpenDevice).invoke(this, index) }
        }
    }
}

@Composable
internal fun HardwareCompanionDrawerItem(item: HardwareDeviceItem, onOpen: () -> Unit) {
    // The whole row is the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(R.drawable.ic_bound_device_placeholder), null, Modifier.size(36.dp))
        Spacer(Modifier.size(10.dp))
        Column {
            Text(item.name, color = TextMain, fontWeight = FontWeight.SemiBold)
            Text(item.hardwareTypeName, color = TextMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun ChatIcon(icon: Int, description: String, onClick: () -> Unit) {
    // The 2 dp padding applied after clickable insets the image inside its 40 dp tap area.
    Image(painterResource(icon), description, Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick).padding(2.dp))
}

/**
 * The permission is checked on every call rather than cached, so the current grant state is used
 * each time.
 */
private fun hasRecordPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Hold-to-talk: starts at once when the microphone is allowed, else asks for it first. */
internal fun startVoicePress(
    context: Context,
    onVoiceStart: (Boolean) -> Unit,
    recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingVoiceStartDelegate: MutableState<Boolean>,
    sendAsVoiceMessage: Boolean,
) {
    if (hasRecordPermission(context)) {
        onVoiceStart(sendAsVoiceMessage)
    } else {
        // Set before launch so the result callback in ChatScreen can clear it; after a grant the
        // press is not replayed.
        pendingVoiceStartDelegate.value = true
        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Stops the draft mic: recorder, VAD and stream, and clears its flags. The states are in DraftMicDisposable's order. */
internal fun cleanupDraftMic(
    draftRecorder: MutableState<Any?>,
    draftVadWrapper: MutableState<Any?>,
    draftVadSession: MutableState<Any?>,
    draftMicActive: MutableState<Any?>,
    draftMicSpeaking: MutableState<Any?>,
    draftMicAwaitingAsr: MutableState<Any?>,
    pendingDraftMicPermission: MutableState<Any?>,
) {
    (draftRecorder.value as PcmAudioRecorder?)?.stop()
    // Each reference is set to null after its stop or close, so a second cleanup finds nothing to
    // close.
    draftRecorder.value = null
    (draftVadWrapper.value as VadWrapper?)?.close()
    draftVadWrapper.value = null
    (draftVadSession.value as ClientVadSocketSession?)?.close?.invoke()
    draftVadSession.value = null
    // The flags go back to their off values, which switches the mic icon back to idle.
    draftMicActive.value = false
    draftMicSpeaking.value = false
    draftMicAwaitingAsr.value = false
    // Clearing this also stops a permission grant that arrives later from starting the mic.
    pendingDraftMicPermission.value = false
}

/** A recognised segment is appended to the text field; the mic keeps listening. */
internal fun handleDraftMicTranscript(
    draftRecorder: MutableState<Any?>,
    draftVadWrapper: MutableState<Any?>,
    draftVadSession: MutableState<Any?>,
    draftMicActive: MutableState<Any?>,
    draftMicSpeaking: MutableState<Any?>,
    draftMicAwaitingAsr: MutableState<Any?>,
    pendingDraftMicPermission: MutableState<Any?>,
    input: MutableState<Any?>,
    transcript: String,
) {
    // Cleared before appending, so the wait ends even when the transcript is blank.
    draftMicAwaitingAsr.value = false
    // The trimmed text is appended with no separator: a field holding "hi" and a transcript of "
    // there " give "hithere".
    input.value = (input.value as String) + transcript.trim()
}

/** A failed stream ends the draft mic. */
internal fun handleDraftMicError(
    draftRecorder: MutableState<Any?>,
    draftVadWrapper: MutableState<Any?>,
    draftVadSession: MutableState<Any?>,
    draftMicActive: MutableState<Any?>,
    draftMicSpeaking: MutableState<Any?>,
    draftMicAwaitingAsr: MutableState<Any?>,
    pendingDraftMicPermission: MutableState<Any?>,
    error: String,
) = cleanupDraftMic(draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr, pendingDraftMicPermission)

/** The stream closed: the draft mic stops. */
internal fun handleDraftMicFinished(
    draftRecorder: MutableState<Any?>,
    draftVadWrapper: MutableState<Any?>,
    draftVadSession: MutableState<Any?>,
    draftMicActive: MutableState<Any?>,
    draftMicSpeaking: MutableState<Any?>,
    draftMicAwaitingAsr: MutableState<Any?>,
    pendingDraftMicPermission: MutableState<Any?>,
) = cleanupDraftMic(draftRecorder, draftVadWrapper, draftVadSession, draftMicActive, draftMicSpeaking, draftMicAwaitingAsr, pendingDraftMicPermission)
