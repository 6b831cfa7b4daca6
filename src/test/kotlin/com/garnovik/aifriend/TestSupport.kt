package com.garnovik.aifriend

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.garnovik.aifriend.ui.state.AIFriendUiState
import com.garnovik.aifriend.ui.state.AIFriendViewModel
import androidx.test.core.app.ApplicationProvider
import com.garnovik.aifriend.data.api.ApiClient
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.repository.AuthRepository
import com.garnovik.aifriend.data.repository.ChatRepository
import com.garnovik.aifriend.stubs.StandInBackend
import com.garnovik.aifriend.util.BluetoothAudioManager
import com.garnovik.aifriend.util.BluetoothVoiceCallState
import com.garnovik.aifriend.util.PcmAudioPlayer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** The app's own data layer, as the ViewModel builds it, for arranging what a test starts from. */
class AppData {
    val backend = StandInBackend.shared
    val context: Context = ApplicationProvider.getApplicationContext()
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val store = SessionStore(context, json)
    val api = ApiClient(store, { store.clear() }, json).api
    val auth = AuthRepository(api, store, json)
    val chat = ChatRepository(api, store, json)

    /** A fresh stand-in and no stored session or voice messages (DataStore instances outlive a test). */
    fun clean(): AppData = apply {
        backend.reset()
        runBlocking { store.clear(); VoiceMessageStore(context, json).clear() }
    }

    /** Registers through the captcha and a phone code, leaving the new account signed in. */
    fun signUp(phone: String, password: String = "secret1") = runBlocking {
        val challenge = auth.createSliderCaptchaChallenge()
        val token = auth.verifySliderCaptcha(challenge.challengeId, challenge.targetHintX, 800, phone, "register")
        auth.sendPhoneCode(phone, token, "register")
        auth.registerPhone(phone, backend.codes.getValue(phone), "小明", "male", password, password, true)
    }

    /** A signed-in account that has accepted the privacy notice and has one companion chat. */
    fun signUpWithChat(phone: String) = runBlocking {
        signUp(phone)
        auth.confirmAge()
        auth.confirmAiChatPrivacy()
        chat.saveProfile(imageId = 1, personalityId = 11, displayName = "小樱")
    }
}

/**
 * What a voice screen keeps for its reply handler's playback, outside a composition: the PCM player,
 * the chunks held behind a transition clip, the clip, and the Bluetooth audio as
 * rememberBluetoothVoiceCall builds it. The host plays any clip as a one-second one.
 */
class ReplyPlayback(context: Context) {
    val player = PcmAudioPlayer()
    val buffer = mutableListOf<ByteArray>()
    val transitioning = mutableStateOf(false)
    val started = mutableStateOf(false)
    val clip = mutableStateOf<MediaPlayer?>(null)
    val btVoice = BluetoothVoiceCallState(
        BluetoothAudioManager(context),
        object : ActivityResultLauncher<String>() {
            override val contract = ActivityResultContracts.RequestPermission()
            override fun launch(input: String, options: ActivityOptionsCompat?) = Unit
            override fun unregister() = Unit
        },
    )

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }
}

/** Runs the main looper (and the work it waits on) until the condition holds. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts the app as a user does: MainActivity under Robolectric, against the stand-in backend. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val data = AppData().clean()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch() {
        // The host plays any media as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Android creates the manifest's content providers at start; Robolectric only on first use.
        // ML Kit's context outlives the test's application, so it is set up once per sandbox.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.garnovik.aifriend.mlkitinitprovider")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The running app's state, as its screens see it. */
    fun state(): AIFriendUiState {
        var state: AIFriendUiState? = null
        scenario!!.onActivity { state = ViewModelProvider(it)[AIFriendViewModel::class.java].uiState.value }
        return state!!
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (timeout: ComposeTimeoutException) {
            val shown = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            throw AssertionError("\"$text\" not on screen; shown: $shown", timeout)
        }
    }

    /** Waits out the loading overlay, which takes every touch while a request runs. */
    fun settle() = compose.waitUntil(15_000) { !state().loading }

    fun click(text: String) {
        waitForText(text)
        settle()
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** The text field showing this placeholder. */
    fun field(placeholder: String) = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    fun type(placeholder: String, text: String) {
        settle()
        field(placeholder).performTextInput(text)
    }

    /** Scrolls the (only) scrollable list until the text is shown. */
    fun scrollTo(text: String) {
        settle()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    /** Answers the gallery the screen opened with this picture. */
    fun pickImage(uri: android.net.Uri) = scenario!!.onActivity { activity ->
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    }

    /** Taps the icon button with this description. */
    fun tap(description: String) {
        settle()
        compose.onNodeWithContentDescription(description).performClick()
    }

    fun acceptPolicy() = compose.onNode(isToggleable()).performClick()

    /** Drags the captcha piece onto the gap the challenge points at. */
    fun solveCaptcha() {
        waitForText("安全验证")
        val target = state().captchaChallenge!!.targetHintX
        compose.onNodeWithContentDescription("拼图滑块").performTouchInput {
            down(center)
            moveBy(Offset(target * density, 0f), delayMillis = 400)
            up()
        }
    }
}

/**
 * The host's microphone, fed through Robolectric's ShadowAudioRecord: it plays a script of speech
 * (a loud tone) and silence in real time, then silence. Blocking reads take as long as the audio.
 */
class Microphone {
    private val script = java.util.concurrent.LinkedBlockingQueue<Boolean>()

    fun speak(ms: Int) = repeat(ms / 10) { script.add(true) }

    fun silence(ms: Int) = repeat(ms / 10) { script.add(false) }

    fun plugIn() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val chunk = sizeInBytes - sizeInBytes % 320
            for (block in 0 until chunk / 320) {
                Thread.sleep(10)
                val loud = script.poll() ?: false
                for (i in 0 until 160) {
                    val sample = if (loud) (2000 * kotlin.math.sin(i * 2 * Math.PI / 32)).toInt() else 0
                    audioData[offsetInBytes + block * 320 + i * 2] = sample.toByte()
                    audioData[offsetInBytes + block * 320 + i * 2 + 1] = (sample shr 8).toByte()
                }
            }
            return chunk
        }
    })
}
