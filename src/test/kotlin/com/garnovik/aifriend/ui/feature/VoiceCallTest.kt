package com.garnovik.aifriend.ui.feature

import android.Manifest
import android.app.Application
import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.Microphone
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
        Thread.sleep(2500)
        waitForText("我在听，你请说")
        assertTrue(runBlocking { data.chat.getCurrent().messages.items.isEmpty() })
        assertEquals(0, played.get())
    }
}
