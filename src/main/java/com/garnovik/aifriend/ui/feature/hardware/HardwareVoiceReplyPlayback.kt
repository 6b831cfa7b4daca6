/*
 * Turns each event of a streamed voice reply into audio output and call-state changes. The
 * function is called once per event with the generation the event belongs to, and ignores it when
 * that no longer matches the current generation. The caller owns all the state it works on,
 * including pcmBuffer. pcmBuffer holds reply PCM chunks while a transition clip plays. Either that
 * clip's completion listener or a Final event then feeds the held chunks to the player. Background
 * music is ducked while a clip or reply audio plays and is restored when the reply ends or fails.
 */
package com.garnovik.aifriend.ui.feature.hardware

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garnovik.aifriend.data.repository.VoiceReplyEvent
import com.garnovik.aifriend.data.repository.VoiceSocketSession
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private const val TAG = "HardwareVoice"

/**
 * Ducked background-music volume, passed to fadeBgmVolume while a transition clip or reply speech
 * is starting.
 */
private const val BGM_DUCK_VOL = 0.02f
/**
 * Normal background-music volume: the starting volume of each new music player and the target when
 * a reply finishes, fails or closes.
 */
private const val BGM_NORMAL_VOL = 0.08f

/**
 * 处理一个语音回复事件并驱动音频播放；事件所属轮次已过期时直接忽略。
 */
internal suspend fun startReplyPlayback(
    myGen: Int,
    event: VoiceReplyEvent,
    pcmPlayer: PcmAudioPlayer,
    pcmBuffer: MutableList<ByteArray>,
    onInsufficientCredits: () -> Unit,
    replyGenerationState: MutableIntState,
    bgmMediaPlayerState: MutableState<MediaPlayer?>,
    btVoice: BluetoothVoiceCallState,
    bgmCurrentVolumeState: MutableState<Float>,
    isTransitioningState: MutableState<Boolean>,
    scope: CoroutineScope,
    pcmPlayerStartedState: MutableState<Boolean>,
    transitionMediaPlayerState: MutableState<MediaPlayer?>,
    fillerWordsState: MutableState<List<String>>,
    audioChunkCountState: MutableIntState,
    replySessionState: MutableState<VoiceSocketSession?>,
    callStateState: MutableState<String>,
    greetingPlayedState: MutableState<Boolean>,
    isGreetingPlayingState: MutableState<Boolean>,
    isLifecyclePausedState: MutableState<Boolean>,
) {
    // Drops stale events: for example, myGen 3 against a current generation of 4 returns at once.
    // The Error branch below raises the generation, so any later event of that reply is dropped
    // here.
    if (myGen != replyGenerationState.intValue) return

    when (event) {
        is VoiceReplyEvent.FillerWords -> {
            // The server's list replaces the previous one outright rather than adding to it.
            fillerWordsState.value = event.words
            Log.d(
                TAG,
                "[filler] loaded ${fillerWordsState.value.size} words from server",
            )
        }

        is VoiceReplyEvent.TransitionAudio -> {
            // Set first, so Audio chunks that arrive while the clip plays go into pcmBuffer
            // instead of the player.
            isTransitioningState.value = true
            fadeBgmVolume(scope, bgmMediaPlayerState, bgmCurrentVolumeState, BGM_DUCK_VOL)
            Log.d(TAG, "[player.stop] from TransitionAudio")
            pcmPlayer.stop()
            // With the flag cleared, the completion listener or Final knows it must call start
            // again before feeding held chunks.
            pcmPlayerStartedState.value = false
            // A clip still held from an earlier transition is released before it is replaced.
            transitionMediaPlayerState.value?.release()
            transitionMediaPlayerState.value = MediaPlayer().apply {
                btVoice.manager.setPreferredOutputDevice(this)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setDataSource(event.audioUrl)
                prepareAsync()
                setOnPreparedListener { it.start() }
                // Runs when the clip ends. It restarts the PCM player if needed, feeds held chunks
                // in arrival order, then releases this player and clears the state slot.
                setOnCompletionListener { completedPlayer ->
                    isTransitioningState.value = false
                    if (!pcmPlayerStartedState.value) {
                        pcmPlayer.start(1.0f)
                        pcmPlayerStartedState.value = true
                    }
                    pcmBuffer.forEach { pcmPlayer.feed(it) }
                    pcmBuffer.clear()
                    completedPlayer.release()
                    transitionMediaPlayerState.value = null
                }
            }
        }

        is VoiceReplyEvent.AudioStart -> {
        }

        is VoiceReplyEvent.Audio -> {
            // The counter is never reset in this function, so it keeps counting across replies; it
            // logs at 50, 100, 150 and so on.
            audioChunkCountState.intValue = audioChunkCountState.intValue + 1
            if (audioChunkCountState.intValue % 50 == 0) {
                Log.d(TAG, "[audio] received ${audioChunkCountState.intValue} chunks so far")
            }
            if (isTransitioningState.value) {
                pcmBuffer.add(event.bytes)
            } else {
                // The first chunk since the player was stopped starts it at 1.0f and ducks the
                // music; later chunks only feed.
                if (!pcmPlayerStartedState.value) {
                    pcmPlayer.start(1.0f)
                    pcmPlayerStartedState.value = true
                    fadeBgmVolume(scope, bgmMediaPlayerState, bgmCurrentVolumeState, BGM_DUCK_VOL)
                }
                pcmPlayer.feed(event.bytes)
            }
        }

        is VoiceReplyEvent.Final -> {
            Log.d(TAG, "[player.stop] from Final, totalAudioChunks=${audioChunkCountState.intValue}")
            isTransitioningState.value = false
            // Releasing the clip here means its completion callback never runs, so the chunks it
            // held back are fed here, as that callback would have.
            transitionMediaPlayerState.value?.release()
            transitionMediaPlayerState.value = null
            // The player is started only when there are held chunks to feed. If it was never
            // started and nothing is held, it stays idle.
            if (pcmBuffer.isNotEmpty() && !pcmPlayerStartedState.value) {
                pcmPlayer.start(1.0f)
                pcmPlayerStartedState.value = true
            }
            pcmBuffer.forEach { pcmPlayer.feed(it) }
            pcmBuffer.clear()
            // After the end signal, this call suspends, polling isPlaying every 200 ms, until the
            // remaining audio finishes.
            pcmPlayer.signalEnd()

            // 等待剩余 PCM 播放完毕后再关闭会话并回到 listening
            while (pcmPlayer.isPlaying) {
                delay(200)
            }
            pcmPlayer.stop()
            // runCatching keeps an exception from close from skipping the resets below. close is
            // invoked only when the session and its function are non-null.
            runCatching { replySessionState.value?.close?.invoke() }
            replySessionState.value = null
            // Only these three states move to listening; any other call state is left as it is.
            if (callStateState.value in setOf("playing", "recording", "processing")) {
                Log.d(TAG, "[state] Final → listening greetingPlayed=${greetingPlayedState.value} isGreetingPlaying=${isGreetingPlayingState.value}")
                callStateState.value = "listening"
            }
            // While the lifecycle is paused, the music is left ducked.
            if (!isLifecyclePausedState.value) {
                fadeBgmVolume(scope, bgmMediaPlayerState, bgmCurrentVolumeState, BGM_NORMAL_VOL)
            }
        }

        is VoiceReplyEvent.Error -> {
            Log.e(TAG, "[player.stop] from Error code=${event.code} msg=${event.message}")
            // An insufficient-credits error still goes through the same teardown after the
            // callback.
            if (event.code == "insufficient_credits") {
                onInsufficientCredits()
            }
            pcmPlayer.stop()
            runCatching { replySessionState.value?.close?.invoke() }
            replySessionState.value = null
            // Raising the generation makes every event still arriving for this reply fail the
            // check at the top.
            replyGenerationState.intValue = replyGenerationState.intValue + 1
            isTransitioningState.value = false
            transitionMediaPlayerState.value?.release()
            transitionMediaPlayerState.value = null
            pcmBuffer.clear()
            // While paused, both the call state and the music volume stay unchanged.
            if (!isLifecyclePausedState.value) {
                callStateState.value = "listening"
                fadeBgmVolume(scope, bgmMediaPlayerState, bgmCurrentVolumeState, BGM_NORMAL_VOL)
            }
        }

        is VoiceReplyEvent.Closed -> {
            Log.d(TAG, "[reply-ws] server closed connection")
            runCatching { replySessionState.value?.close?.invoke() }
            replySessionState.value = null
            // Closed does not stop the player or clear pcmBuffer; it only drops the session and
            // may return to listening.
            if (!isLifecyclePausedState.value && callStateState.value in setOf("playing", "recording", "processing")) {
                callStateState.value = "listening"
                fadeBgmVolume(scope, bgmMediaPlayerState, bgmCurrentVolumeState, BGM_NORMAL_VOL)
            }
        }

        is VoiceReplyEvent.BackgroundMusic -> {
            // The previous music player is released before it is replaced, so only one loops at a
            // time.
            bgmMediaPlayerState.value?.release()
            bgmMediaPlayerState.value = MediaPlayer().apply {
                btVoice.manager.setPreferredOutputDevice(this)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                isLooping = true
                setVolume(BGM_NORMAL_VOL, BGM_NORMAL_VOL)
                // Records the starting volume, so later fades begin from the value actually set.
                bgmCurrentVolumeState.value = BGM_NORMAL_VOL
                setDataSource(event.audioUrl)
                setOnPreparedListener { it.start() }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                setOnErrorListener { _, _, _ ->
                    Log.e(TAG, "BGM playback error")
                    bgmMediaPlayerState.value?.release()
                    bgmMediaPlayerState.value = null
                    true
                }
                // Called after the listeners are set, so the prepared callback is in place to
                // start playback.
                prepareAsync()
            }
        }

        // These events need no playback action here.
        VoiceReplyEvent.Open,
        VoiceReplyEvent.Unknown,
        is VoiceReplyEvent.TextDelta,
        is VoiceReplyEvent.CorpusAudio,
        -> Unit
    }
}
