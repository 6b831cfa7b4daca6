/*
 * Covers hardware companions from the device list reached through settings: binding by a typed
 * code or by a QR code shown to the shadowed camera, deleting with confirmation, opening a bound
 * device into its call, and the reply-playback step called on its own. The config shadows the
 * camera and barcode scanning, and it instruments the ML Kit barcode package so that Robolectric
 * can shadow classes there. @Before signs up with a chat and grants recording, Bluetooth and
 * camera permissions. Played audio is counted through ShadowAudioTrack listeners, which receive
 * the bytes written to audio tracks.
 */
package com.garnovik.aifriend.ui.feature

import android.Manifest
import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.Microphone
import com.garnovik.aifriend.ReplyPlayback
import com.garnovik.aifriend.data.repository.VoiceReplyEvent
import com.garnovik.aifriend.ui.feature.hardware.startReplyPlayback
import com.garnovik.aifriend.data.repository.HardwareRepository
import com.garnovik.aifriend.stubs.StandInBackend
import com.garnovik.aifriend.stubs.StandInBarcodeScanning
import com.garnovik.aifriend.stubs.StandInCamera
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicInteger

/** Hardware companions, through MainActivity against the stand-in backend and the host's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera::class, StandInBarcodeScanning::class], instrumentedPackages = ["com.google.mlkit.vision.barcode"])
class HardwareTest : AppTest() {
    private val phone = "13200000001"

    @Before
    fun signedInWithAChat() {
        data.signUpWithChat(phone)
        shadowOf(data.context as Application).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
        )
    }

    /**
     * The scan button's label marks that the device list has loaded.
     */
    private fun openDeviceList() {
        launch()
        waitForText("和 TA 说说话吧~")
        tap("设置")
        scrollTo("我的硬件设备")
        click("我的硬件设备")
        waitForText("扫码绑定")
    }

    @Test
    fun aDeviceIsBoundByCodeListedAndDeletedWithConfirmation() {
        openDeviceList()
        click("添加设备")
        click("绑定设备")
        waitForText("设备编码不能为空")
        type("请输入设备编码", "hw-1001")
        click("绑定设备")
        waitForText("设备绑定成功")
        waitForText("小熊抱枕")
        assertEquals("HW-1001", data.backend.account(phone)!!.devices.single().deviceCode)

        // Opens the row's menu; the first delete click picks the menu item and the second confirms
        // in the dialog.
        click("···")
        click("删除")
        waitForText("确认删除设备「小熊抱枕」吗？")
        click("删除")
        waitForText("还没有绑定设备")
        assertTrue(data.backend.account(phone)!!.devices.isEmpty())
    }

    @Test
    fun aScannedQrCodeBindsTheDeviceAfterACodeThatFails() {
        openDeviceList()
        click("扫码绑定")
        waitForText("将设备二维码放入框内")
        StandInCamera.current!!.showQrCode("HW-0000")
        waitForText("设备编码无效")
        waitForText("将设备二维码放入框内")
        StandInCamera.current!!.showQrCode("HW-2002")
        waitForText("设备绑定成功")
        waitForText("星光音箱")
    }

    @Test
    fun anOpenedDeviceGoesThroughTheTransitionIntoTheCallAndAnswers() {
        // Bound through the repository before launch, so the device is already listed when the
        // screen opens.
        runBlocking { HardwareRepository(data.api, data.json).bindDevice("HW-1001") }
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAndGet(audio.size) }
        // Silence first and speech only once the call is listening, as in VoiceCallTest's setup.
        val microphone = Microphone().apply { silence(800); plugIn() }
        openDeviceList()
        click("小熊抱枕")
        // The transition video shows until a tap skips it (Robolectric draws no video surface).
        compose.waitUntil(15_000) { compose.onAllNodesWithText("扫码绑定").fetchSemanticsNodes().isEmpty() }
        compose.onRoot().performClick()
        waitForText("我在听，你请说")
        microphone.speak(1200)
        // A count above zero means the reply speech reached an AudioTrack.
        compose.waitUntil(20_000) { played.get() > 0 }
        waitForText("我在听，你请说", 20_000)
        assertEquals(StandInBackend.StartingCredits - StandInBackend.ReplyCost, data.backend.account(phone)!!.wallet().totalBalance)
    }

    @Test
    fun replyAudioHeldBehindATransitionClipIsPlayedWhenTheReplyEndsFirst() = runBlocking {
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAndGet(audio.size) }
        val playback = ReplyPlayback(data.context)
        suspend fun receive(event: VoiceReplyEvent) = with(playback) {
            startReplyPlayback(
                0, event, player, buffer, {}, mutableIntStateOf(0), mutableStateOf(null), btVoice, mutableStateOf(0.08f), transitioning,
                this@runBlocking, started, clip, mutableStateOf(emptyList()), mutableIntStateOf(0), mutableStateOf(null),
                mutableStateOf("playing"), mutableStateOf(true), mutableStateOf(false), mutableStateOf(false),
            )
        }
        receive(VoiceReplyEvent.TransitionAudio("file:///transition.mp3", "嗯……", 1000))
        receive(VoiceReplyEvent.Audio(ByteArray(4800)))
        receive(VoiceReplyEvent.Final(null))
        // The one 4800-byte chunk must reach the track in full even though the reply ended first.
        assertEquals(4800, played.get())
    }
}
