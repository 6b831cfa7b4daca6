package com.garnovik.aifriend.data

import com.garnovik.aifriend.AppData
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.model.StreamEvent
import com.garnovik.aifriend.stubs.StandInBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's jobs through the app's own ApiClient and repositories, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val data = AppData().clean()
    private val backend = data.backend
    private val store = data.store
    private val auth = data.auth

    @Test
    fun passwordLoginSendsTheRsaEncryptedPasswordAndKeepsTheSession() = runBlocking {
        data.signUp("13800000001", "secret1")
        // Clearing the store signs the device out while the account stays on the backend.
        store.clear()
        // A refused login surfaces the server's message and leaves the stored token empty.
        val refused = assertThrows(ApiException::class.java) { runBlocking { auth.passwordLogin("13800000001", "wrong1", true) } }
        assertEquals("手机号或密码错误", refused.message)
        assertEquals("", store.currentToken())

        val result = auth.passwordLogin("13800000001", "secret1", true)
        assertEquals(result.accessToken, store.currentToken())
        assertEquals("13800000001", store.session.first().user?.phoneNumber)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        data.signUp("13800000002")
        val before = store.currentToken()
        // With the access token expired, refreshMe still succeeds by refreshing and retrying, and
        // the stored token changes.
        backend.expireAccessTokens()
        assertEquals("13800000002", auth.refreshMe().phoneNumber)
        assertNotEquals(before, store.currentToken())

        // When the refresh is refused as well, the session ends and the caller gets the 401.
        backend.expireAccessTokens()
        store.setToken("stale")
        // After backend.reset the refresh token is unknown too, so the call fails with 401 and the
        // stored refresh token is cleared.
        backend.reset()
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { auth.refreshMe() } }.statusCode)
        assertEquals("", store.currentRefreshToken())
    }

    @Test
    fun theChatStreamGivesSentencesThenTheStoredTurnAndWallet() = runBlocking {
        data.signUp("13800000003")
        val chat = data.chat
        val session = chat.saveProfile(imageId = 1, personalityId = 11, displayName = "小樱").session
        val events = mutableListOf<StreamEvent>()
        // All events have reached the callback by the time streamMessage returns, so the list
        // below is complete.
        chat.streamMessage(session.sessionId, "你好") { events += it }

        assertEquals("final", events.last().type)
        assertEquals(listOf("sentence"), events.dropLast(1).map { it.type }.distinct())
        val turn = events.last().data!!.turn
        // The sentence texts, concatenated in order, must equal the stored reply exactly.
        assertEquals(events.dropLast(1).joinToString("") { it.text.orEmpty() }, turn.replyContent)
        assertEquals(listOf(turn), chat.getMessages(session.sessionId).items)
        val cost = StandInBackend.ReplyCost
        assertEquals(StandInBackend.StartingCredits - cost, store.session.first().wallet.totalBalance)
    }
}
