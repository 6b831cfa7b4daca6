/*
 * Exercises the hands-free voice call and the parts under it. @Before signs up with a chat, grants
 * recording and Bluetooth, counts every byte written to an AudioTrack in played, and plugs in the
 * microphone after a stretch of silence. The first three tests go through the call screen; the
 * others drive handleVoiceReply, PcmAudioPlayer and BluetoothAudioManager directly.
 */
package com.garnovik.aifriend.ui.feature

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.Microphone
import com.garnovik.aifriend.ReplyPlayback
import com.garnovik.aifriend.data.repository.VoiceReplyEvent
import com.garnovik.aifriend.ui.feature.voice.handleVoiceReply
import com.garnovik.aifriend.util.BluetoothAudioManager
import com.garnovik.aifriend.util.PcmAudioPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicInteger

/** The hands-free voice call, with the microphone fed through Robolectric's ShadowAudioRecord. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so the microphone and the played counter start
     * fresh every time.
     */
    private val microphone = Microphone()
    private val played = AtomicInteger()

    @Before
    fun openTheCall() {
        data.signUpWithChat("13500000001")
        shadowOf(data.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAndGet(audio.size) }
        microphone.silence(800)
        microphone.plugIn()
    }

    private fun call() {
        launch()
        waitForText("和 TA 说说话吧~")
        tap("语音通话")
        waitForText("我在听，你请说")
    }

    @Test
    fun speechGoesOutAsASegmentAndTheReplyIsShownAndPlayed() {
        call()
        microphone.speak(1200)
        waitForText("小樱听到你说：「一段", 20_000)
        compose.waitUntil(20_000) { played.get() > 0 }
        waitForText("我在听，你请说", 20_000)
        val turn = runBlocking { data.chat.getCurrent().messages.items.single() }
        assertEquals("voice", turn.source)
    }

    @Test
    fun anEmptyWalletOpensTheCreditsDialog() {
        data.backend.account("13500000001")!!.silver = 0
        call()
        microphone.speak(1200)
        waitForText("积分不足", 20_000)
    }

    @Test
    fun silenceSendsNothing() {
        call()
        microphone.silence(2500)
        // Sleeps as long as the silence, so the checks below come after the whole silent stretch.
        Thread.sleep(2500)
        waitForText("我在听，你请说")
        assertTrue(runBlocking { data.chat.getCurrent().messages.items.isEmpty() })
        // Nothing sent means nothing stored and no audio played.
        assertEquals(0, played.get())
    }

    @Test
    fun replyAudioHeldBehindATransitionClipIsPlayedWhenTheReplyEndsFirst() = runBlocking {
        val playback = ReplyPlayback(data.context)
        suspend fun receive(event: VoiceReplyEvent) = with(playback) {
            handleVoiceReply(
                0, event, player, 1, buffer, {}, mutableIntStateOf(0), mutableStateOf("playing"), mutableStateOf(""),
                mutableStateListOf(), mutableStateOf(""), mutableStateOf(false), MediaPlayer(), transitioning, started, btVoice, clip,
                mutableStateOf(null), mutableStateOf(false),
            )
        }
        receive(VoiceReplyEvent.TransitionAudio("file:///transition.mp3", "嗯……", 1000))
        receive(VoiceReplyEvent.Audio(ByteArray(4800)))
        receive(VoiceReplyEvent.Final(null))
        assertEquals(4800, played.get())
    }

    @Test
    fun aPlayerStartedAgainRightAfterASessionEndsKeepsTheNewSessionPlaying() {
        // Ends and restarts one player within a second. The check right after the second signalEnd
        // expects the new session to be still playing rather than stopped by the first session's
        // end.
        val player = PcmAudioPlayer()
        player.start()
        player.feed(ByteArray(4800))
        player.signalEnd()
        Thread.sleep(250)
        player.start()
        player.feed(ByteArray(4800))
        Thread.sleep(700)
        player.signalEnd()
        assertTrue(player.isPlaying)
        player.stop()
    }

    @Test
    fun scoReportedDisconnectedAfterAStopLeavesTheAudioModeNormal() {
        // Starts and then stops SCO, then delivers a late disconnected broadcast; the receivers
        // registered here must leave the mode normal.
        val manager = BluetoothAudioManager(data.context)
        manager.registerReceivers()
        manager.tryStartBluetoothSco()
        manager.stopBluetoothSco()
        data.context.sendBroadcast(
            Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED),
        )
        // Runs the queued broadcast on the main looper, so the receiver has acted before the mode
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AudioManager.MODE_NORMAL, manager.audioManager.mode)
        manager.release()
    }
}
