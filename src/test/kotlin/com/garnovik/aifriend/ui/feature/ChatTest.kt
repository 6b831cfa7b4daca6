package com.garnovik.aifriend.ui.feature

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.Microphone
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat and the session list, through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    /**
     * Types into the input found by its placeholder, then taps send. When sending is blocked the
     * text stays in the field, and thePrivacyNoticeBlocksSendingUntilAccepted relies on that when
     * it taps send again without typing.
     */
    private fun send(text: String) {
        type("和 TA 说点什么吧", text)
        tap("发送")
    }

    @Test
    fun aSentMessageShowsTheStreamedReply() {
        data.signUpWithChat("13600000001")
        launch()
        waitForText("和 TA 说说话吧~")
        send("你好")
        waitForText("小樱听到你说：「你好」")
        assertEquals(StandInBackend.StartingCredits - StandInBackend.ReplyCost, state().wallet.totalBalance)
    }

    @Test
    fun thePrivacyNoticeBlocksSendingUntilAccepted() {
        // signUp alone leaves no companion and, as the notice below shows, no AI chat consent;
        // confirming age and saving a profile lets the app open straight into this chat while
        // consent is still missing.
        data.signUp("13600000002")
        runBlocking {
            data.auth.confirmAge()
            data.chat.saveProfile(imageId = 2, personalityId = 21, displayName = "阿澈")
        }
        launch()
        // Declining leaves consent unset, so the send below must be stopped and the notice shown
        // again.
        click("拒绝")
        send("在吗")
        waitForText("AI 陪聊隐私说明")
        assertTrue(state().messages.isEmpty())
        click("同意并开始")
        // Waits for the confirmed flag in state, because a send before it arrives would be blocked
        // again.
        compose.waitUntil(15_000) { state().aiChatPrivacyConfirmed }
        tap("发送")
        waitForText("阿澈听到你说：「在吗」")
    }

    @Test
    fun anEmptyWalletOpensTheCreditsDialog() {
        data.signUpWithChat("13600000003")
        // Zero silver plus the default zero gold is below ReplyCost, so pay() refuses with 402 and
        // the stream carries an error event instead of a reply.
        data.backend.account("13600000003")!!.silver = 0
        launch()
        waitForText("和 TA 说说话吧~")
        send("你好")
        waitForText("积分不足")
        click("关闭")
        // The refused text must not stay behind as a pending turn.
        assertTrue(state().messages.isEmpty())
    }

    @Test
    fun holdToTalkSendsAVoiceMessageAndKeepsTheSpokenReply() {
        data.signUpWithChat("13600000004")
        shadowOf(data.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val microphone = Microphone().apply { speak(1500); plugIn() }
        launch()
        waitForText("和 TA 说说话吧~")
        tap("按住说话模式")
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        // The 1.6 s hold is longer than the 300 ms hold that
        // aRecordingShorterThanTheMinimumIsRefused expects to be refused.
        Thread.sleep(1600)
        compose.onNodeWithText("松开 发送").performTouchInput { up() }
        // Done means the server turn has its reply and two voice messages are kept, one of them
        // under the assistant key checked below.
        compose.waitUntil(20_000) { state().messages.firstOrNull()?.replyContent != null && state().voiceMessages.size == 2 }
        val turn = state().messages.single()
        assertEquals("voice", turn.source)
        assertTrue(turn.content.startsWith("一段"))
        assertTrue(VoiceMessageStore.assistantMessageKey(turn.messageId) in state().voiceMessages)
        microphone.silence(10)
    }

    @Test
    fun aRecordingShorterThanTheMinimumIsRefused() {
        data.signUpWithChat("13600000005")
        shadowOf(data.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Microphone().apply { speak(300); plugIn() }
        launch()
        waitForText("和 TA 说说话吧~")
        tap("按住说话模式")
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        Thread.sleep(300)
        compose.onNodeWithText("松开 发送").performTouchInput { up() }
        waitForText("说话时间太短")
    }

    @Test
    fun clearingTheMemoryEmptiesTheChat() {
        data.signUpWithChat("13600000006")
        launch()
        waitForText("和 TA 说说话吧~")
        send("记住我")
        waitForText("小樱听到你说：「记住我」")
        tap("清除记忆")
        click("确认")
        waitForText("已重置聊天")
        waitForText("和 TA 说说话吧~")
    }

    @Test
    fun theDrawerSwitchesFriendsAndTheSessionListDeletesOne() {
        data.signUpWithChat("13600000007")
        // createNew adds a second profile next to the first and makes it current, so the app opens
        // on this companion.
        runBlocking { data.chat.saveProfile(imageId = 3, personalityId = 31, displayName = "团团", createNew = true) }
        launch()
        waitForText("团团")
        tap("切换好友")
        tap("小樱")
        // The switch is confirmed through state before the drawer is opened again.
        compose.waitUntil(15_000) { state().currentSession?.displayName == "小樱" }
        waitForText("小樱")
        // The chat route may be reused with the drawer still open.
        settle()
        if (compose.onAllNodesWithText("聊天历史").fetchSemanticsNodes().isEmpty()) tap("切换好友")
        click("聊天历史")
        waitForText("温柔体贴")
        compose.onAllNodes(hasText("删除") and hasClickAction())[0].performClick()
        click("确认")
        compose.waitUntil(15_000) { state().sessions.size == 1 && state().currentSession?.displayName == "团团" }
        waitForText("和 TA 说说话吧~")
    }
}
