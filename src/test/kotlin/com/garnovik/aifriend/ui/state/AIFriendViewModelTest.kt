package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garnovik.aifriend.AppData
import com.garnovik.aifriend.data.model.StartDestination
import com.garnovik.aifriend.stubs.StandInBackend
import com.garnovik.aifriend.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ViewModel's jobs against the stand-in backend, as the screens drive them. */
@RunWith(RobolectricTestRunner::class)
class AIFriendViewModelTest {
    /**
     * The start test expects no stored session at first.
     */
    private val data = AppData().clean()
    private val owner = ViewModelStore()
    private val routes = mutableListOf<String>()

    private fun viewModel(): AIFriendViewModel {
        val app = data.context as Application
        // ViewModelProvider returns the instance already held by owner if there is one, which is
        // why the tests clear owner between phases.
        val model = ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AIFriendViewModel::class.java]
        // Routes are recorded so a test can check where navigation went, as the login test does
        // with role-list.
        CoroutineScope(Dispatchers.Main).launch { model.navigation.collect { routes += it } }
        return model
    }

    private fun AIFriendViewModel.started(): AIFriendUiState {
        initializeApp()
        waitUntil("the start") { uiState.value.isReady && !uiState.value.loading }
        return uiState.value
    }

    @After
    fun clear() = owner.clear()

    @Test
    fun theStartRoutesByTheStoredSession() {
        assertEquals(StartDestination.Login, viewModel().started().startDestination)
        owner.clear()

        val saved = data.signUpWithChat("13900000001")
        val restored = viewModel().started()
        assertEquals(StartDestination.Chat, restored.startDestination)
        assertEquals(saved.session.sessionId, restored.currentSession?.sessionId)
        owner.clear()

        // The account is gone on the server: refreshMe fails, and the stored session is dropped.
        data.backend.reset()
        assertEquals(StartDestination.Login, viewModel().started().startDestination)
        assertEquals("", runBlocking { data.store.currentToken() })
    }

    @Test
    fun loginChecksItsInputInOrderThenSignsIn() {
        data.signUp("13900000002", "secret2")
        runBlocking { data.store.clear() }
        val model = viewModel()
        // Makes one attempt, waits for loading to end, returns the toast text and clears it, so
        // each attempt is read alone.
        fun toastAfter(login: () -> Unit): String? {
            login()
            waitUntil("the login attempt") { !model.uiState.value.loading }
            return model.uiState.value.toast?.message.also { model.clearToast() }
        }
        assertEquals("请输入正确的手机号", toastAfter { model.loginWithPassword("12345", "", false) })
        assertEquals("请输入密码", toastAfter { model.loginWithPassword("13900000002", " ", false) })
        assertEquals("请先阅读并同意用户协议和隐私政策", toastAfter { model.loginWithPassword("13900000002", "secret2", false) })
        assertEquals("手机号或密码错误", toastAfter { model.loginWithPassword("13900000002", "secret9", true) })

        model.loginWithPassword("13900000002", "secret2", true)
        waitUntil("the role list") { routes.lastOrNull() == "role-list" }
        waitUntil("the signed-in state") { model.uiState.value.isLoggedIn }
        assertEquals("13900000002", model.uiState.value.user?.phoneNumber)
    }

    @Test
    fun aSentMessageIsReplacedByTheServerTurnOrOpensTheCreditsDialog() {
        data.signUpWithChat("13900000003")
        val model = viewModel()
        model.started()
        waitUntil("the privacy confirmation") { model.uiState.value.aiChatPrivacyConfirmed }

        // A local pending turn appears at once, with a negative id and the trimmed text.
        model.sendChatMessage(" 你好 ")
        val pending = model.uiState.value.messages.single()
        assertTrue(pending.messageId < 0)
        assertEquals("你好", pending.content)
        waitUntil("the reply") { model.sendMessageJob == null }
        val turn = model.uiState.value.messages.single()
        assertTrue(turn.messageId > 0)
        assertTrue(turn.replyContent!!.contains("你好"))
        assertEquals(StandInBackend.StartingCredits - StandInBackend.ReplyCost, model.uiState.value.wallet.totalBalance)

        // Zero silver and zero gold is below ReplyCost, so the stream carries an error event.
        data.backend.account("13900000003")!!.silver = 0
        model.sendChatMessage("还在吗")
        waitUntil("the refusal") { model.sendMessageJob == null }
        assertTrue(model.uiState.value.showInsufficientCreditsDialog)
        // The refusal opens the dialog without a toast and leaves only the earlier turn, with no
        // pending turn for the refused text.
        assertEquals(listOf(turn), model.uiState.value.messages)
        assertEquals(null, model.uiState.value.toast)
    }
}
