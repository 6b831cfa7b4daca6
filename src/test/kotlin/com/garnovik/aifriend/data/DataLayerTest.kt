package com.garnovik.aifriend.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnovik.aifriend.data.api.ApiClient
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.StreamEvent
import com.garnovik.aifriend.data.repository.AuthRepository
import com.garnovik.aifriend.data.repository.ChatRepository
import com.garnovik.aifriend.stubs.StandInBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's jobs through the app's own ApiClient and repositories, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val backend = StandInBackend.shared
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val store = SessionStore(ApplicationProvider.getApplicationContext<Context>(), json)
    private val api = ApiClient(store, { store.clear() }, json).api
    private val auth = AuthRepository(api, store, json)

    @Before
    fun clean() = runBlocking {
        backend.reset()
        store.clear()
    }

    private suspend fun register(phone: String, password: String) {
        val challenge = auth.createSliderCaptchaChallenge()
        val token = auth.verifySliderCaptcha(challenge.challengeId, challenge.targetHintX, 800, phone, "register")
        auth.sendPhoneCode(phone, token, "register")
        auth.registerPhone(phone, backend.codes.getValue(phone), "小明", "male", password, password, true)
    }

    @Test
    fun passwordLoginSendsTheRsaEncryptedPasswordAndKeepsTheSession() = runBlocking {
        register("13800000001", "secret1")
        store.clear()
        val refused = assertThrows(ApiException::class.java) { runBlocking { auth.passwordLogin("13800000001", "wrong1", true) } }
        assertEquals("手机号或密码错误", refused.message)
        assertEquals("", store.currentToken())

        val result = auth.passwordLogin("13800000001", "secret1", true)
        assertEquals(result.accessToken, store.currentToken())
        assertEquals("13800000001", store.session.first().user?.phoneNumber)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        register("13800000002", "secret2")
        val before = store.currentToken()
        backend.expireAccessTokens()
        assertEquals("13800000002", auth.refreshMe().phoneNumber)
        assertNotEquals(before, store.currentToken())

        // When the refresh is refused as well, the session ends and the caller gets the 401.
        backend.expireAccessTokens()
        store.setToken("stale")
        backend.reset()
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { auth.refreshMe() } }.statusCode)
        assertEquals("", store.currentRefreshToken())
    }

    @Test
    fun theChatStreamGivesSentencesThenTheStoredTurnAndWallet() = runBlocking {
        register("13800000003", "secret3")
        val chat = ChatRepository(api, store, json)
        val session = chat.saveProfile(imageId = 1, personalityId = 11, displayName = "小樱").session
        val events = mutableListOf<StreamEvent>()
        chat.streamMessage(session.sessionId, "你好") { events += it }

        assertEquals("final", events.last().type)
        assertEquals(listOf("sentence"), events.dropLast(1).map { it.type }.distinct())
        val turn = events.last().data!!.turn
        assertEquals(events.dropLast(1).joinToString("") { it.text.orEmpty() }, turn.replyContent)
        assertEquals(listOf(turn), chat.getMessages(session.sessionId).items)
        val cost = StandInBackend.ReplyCost
        assertEquals(StandInBackend.StartingCredits - cost, store.session.first().wallet.totalBalance)
    }
}
