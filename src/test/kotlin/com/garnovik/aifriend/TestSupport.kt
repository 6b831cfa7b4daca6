package com.garnovik.aifriend

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garnovik.aifriend.data.api.ApiClient
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.repository.AuthRepository
import com.garnovik.aifriend.data.repository.ChatRepository
import com.garnovik.aifriend.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.fail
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
