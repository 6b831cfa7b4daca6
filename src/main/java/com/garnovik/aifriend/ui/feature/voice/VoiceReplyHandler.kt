/*
 * Applies one event from a voice reply stream to the call's Compose state and audio output. Corpus
 * and transition clips play through MediaPlayer, while streamed PCM goes to PcmAudioPlayer. PCM
 * that arrives while a transition clip plays is held in pcmBuffer. The clip's completion, a Final
 * event or an Error event then flushes or clears that buffer. Final waits for playback to drain,
 * closes the reply session and puts a call that is in "playing" back to "listening".
 */
package com.garnovik.aifriend.ui.feature.voice

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnovik.aifriend.data.repository.VoiceReplyEvent
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.delay

internal suspend fun handleVoiceReply(
    myGen: Int,
    event: VoiceReplyEvent,
    pcmPlayer: PcmAudioPlayer,
    turnId: Int,
    pcmBuffer: MutableList<ByteArray>,
    onInsufficientCredits: () -> Unit,
    replyGenerationDelegate: MutableIntState,
    callStateDelegate: MutableState<String>,
    assistantDraftDelegate: MutableState<String>,
    voiceTurns: SnapshotStateList<VoiceTurnUi>,
    statusTextDelegate: MutableState<String>,
    isCorpusReplyDelegate: MutableState<Boolean>,
    corpusMediaPlayer: android.media.MediaPlayer,
    isTransitioningDelegate: MutableState<Boolean>,
    pcmPlayerStartedDelegate: MutableState<Boolean>,
    btVoice: BluetoothVoiceCallState,
    transitionMediaPlayerDelegate: MutableState<android.media.MediaPlayer?>,
    replySessionDelegate: MutableState<VoiceSocketSession?>,
    isLifecyclePausedDelegate: MutableState<Boolean>,
) {
    // Generation guard: an event from a superseded reply changes nothing. For example, myGen 3
    // while the current generation is 4 returns here at once.
    if (myGen != replyGenerationDelegate.intValue) {
        return
    }
    Log.d(
        "VoiceCall",
        "[reply] gen=" + myGen + " event=" + event::class.simpleName + " callState=" + callStateDelegate.value,
    )
    // A corpus reply stops PCM output and shows the keyword text as the streaming draft. It also
    // sets the corpus flag, so a later Final skips the PCM drain wait.
    if (event is VoiceReplyEvent.CorpusAudio) {
        pcmPlayer.stop()
        assistantDraftDelegate.value = event.keywordText
        updateTurn(voiceTurns, turnId, assistantDraftDelegate.value, streaming = true)
        statusTextDelegate.value = "正在播放回复"
        isCorpusReplyDelegate.value = true
        // runCatching keeps a bad URL or player-state error from escaping the handler. On failure
        // the corpus flag stays set until Final or Error clears it.
        runCatching {
            corpusMediaPlayer.reset()
            corpusMediaPlayer.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            corpusMediaPlayer.setDataSource(event.audioUrl)
            corpusMediaPlayer.prepareAsync()
            // Registered after prepareAsync; the clip starts once preparation finishes.
            corpusMediaPlayer.setOnPreparedListener { it.start() }
        }
        return
    }
    if (event is VoiceReplyEvent.TransitionAudio) {
        statusTextDelegate.value = "正在思考回复"
        // While this flag is set, Audio chunks are queued in pcmBuffer instead of being fed.
        isTransitioningDelegate.value = true
        pcmPlayer.stop()
        // Cleared so the completion listener or the next Audio chunk restarts the stopped PCM
        // player.
        pcmPlayerStartedDelegate.value = false
        // A clip still held from an earlier transition is released before it is replaced.
        transitionMediaPlayerDelegate.value?.release()
        // Each transition gets a fresh player, routed through the Bluetooth manager and stored in
        // the delegate. Final, Error and dispose can then release it.
        val mp = android.media.MediaPlayer()
        btVoice.manager.setPreferredOutputDevice(mp)
        mp.setAudioAttributes(
            android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        mp.setDataSource(event.audioUrl)
        mp.prepareAsync()
        mp.setOnPreparedListener { it.start() }
        // When the transition clip ends, flush the PCM buffered meanwhile into the player
        mp.setOnCompletionListener { transitionPlayer ->
            isTransitioningDelegate.value = false
            if (!pcmPlayerStartedDelegate.value) {
                pcmPlayer.start()
                pcmPlayerStartedDelegate.value = true
            }
            pcmBuffer.forEach { pcmPlayer.feed(it) }
            pcmBuffer.clear()
            transitionPlayer.release()
            transitionMediaPlayerDelegate.value = null
            statusTextDelegate.value = "正在播放回复"
        }
        transitionMediaPlayerDelegate.value = mp
        return
    }
    when (event) {
        is VoiceReplyEvent.Open -> {
            // While a transition clip is playing, Open leaves its status text alone.
            if (!isTransitioningDelegate.value) {
                statusTextDelegate.value = "正在思考回复"
            }
        }
        is VoiceReplyEvent.AudioStart -> {
            statusTextDelegate.value = "正在播放回复"
        }
        is VoiceReplyEvent.Audio -> {
            statusTextDelegate.value = "正在播放回复"
            if (isTransitioningDelegate.value) {
                pcmBuffer.add(event.bytes)
            } else {
                // The first chunk starts the player, and later chunks only feed it.
                if (!pcmPlayerStartedDelegate.value) {
                    pcmPlayer.start()
                    pcmPlayerStartedDelegate.value = true
                }
                pcmPlayer.feed(event.bytes)
            }
        }
        is VoiceReplyEvent.TextDelta -> {
            // Deltas are appended in order: draft "Hel" plus delta "lo" gives "Hello".
            assistantDraftDelegate.value = assistantDraftDelegate.value + event.text
            updateTurn(voiceTurns, turnId, assistantDraftDelegate.value, streaming = true)
        }
        is VoiceReplyEvent.Final -> {
            updateTurn(voiceTurns, turnId, assistantDraftDelegate.value, streaming = false)
            isTransitioningDelegate.value = false
            // Releasing an unfinished clip here means its completion listener is not relied on to
            // flush pcmBuffer.
            transitionMediaPlayerDelegate.value?.release()
            transitionMediaPlayerDelegate.value = null
            // PCM still held for an unfinished transition clip is fed here, as the clip's
            // completion would have.
            if (pcmBuffer.isNotEmpty() && !pcmPlayerStartedDelegate.value) {
                pcmPlayer.start()
                pcmPlayerStartedDelegate.value = true
            }
            pcmBuffer.forEach { pcmPlayer.feed(it) }
            pcmBuffer.clear()
            // Corpus replies played through MediaPlayer, so there is no PCM to drain.
            if (!isCorpusReplyDelegate.value) {
                pcmPlayer.signalEnd()
                // Wait until the buffered PCM has been played out
                while (pcmPlayer.isPlaying) {
                    // Polls every 200 ms and suspends the caller until the player reports it is no
                    // longer playing.
                    delay(200L)
                }
                pcmPlayer.stop()
            }
            isCorpusReplyDelegate.value = false
            // Close errors are swallowed so that the reference is still cleared.
            runCatching { replySessionDelegate.value?.close() }
            replySessionDelegate.value = null
            // Only a call in "playing" returns to listening; any other state, such as "error", is
            // left as it is.
            if (callStateDelegate.value == "playing") {
                callStateDelegate.value = "listening"
                statusTextDelegate.value = "我在听，你请说"
            }
        }
        is VoiceReplyEvent.Error -> {
            // The error message replaces the turn's text and ends its streaming.
            updateTurn(voiceTurns, turnId, event.message, streaming = false)
            if (event.code == "insufficient_credits") {
                // The callback runs before the shared cleanup below, which still happens.
                onInsufficientCredits()
            }
            pcmPlayer.stop()
            isTransitioningDelegate.value = false
            transitionMediaPlayerDelegate.value?.release()
            transitionMediaPlayerDelegate.value = null
            pcmBuffer.clear()
            isCorpusReplyDelegate.value = false
            // While the lifecycle is paused, the call state and status text are left unchanged.
            if (!isLifecyclePausedDelegate.value) {
                callStateDelegate.value = "error"
                statusTextDelegate.value = event.message
            }
        }
        is VoiceReplyEvent.Closed -> {
            // Only drops the reference; close is not called here.
            replySessionDelegate.value = null
        }
        is VoiceReplyEvent.BackgroundMusic -> Unit
        is VoiceReplyEvent.FillerWords -> Unit
        is VoiceReplyEvent.Unknown -> Unit
        else -> throw NoWhenBranchMatchedException()
    }
}
