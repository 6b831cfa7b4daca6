package com.garnovik.aifriend

import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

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

    fun waitForText(text: String, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** The text field showing this placeholder. */
    fun field(placeholder: String) = compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    fun type(placeholder: String, text: String) = field(placeholder).performTextInput(text)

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
