package com.garnovik.aifriend.ui.feature

import com.garnovik.aifriend.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing a companion, a personality and a name, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {
    @Before
    fun signedInWithoutAChat() {
        data.signUp("13400000001")
        runBlocking { data.auth.confirmAge() }
    }

    private fun chooseFirstCompanionAndPersonality() {
        launch()
        click("下一步 选择性格")
        waitForText("温柔体贴")
        click("下一步 命名设置")
        waitForText("给 TA 取个名字吧")
    }

    @Test
    fun aNamedCompanionOpensItsChatAndIsKeptOnTheServer() {
        chooseFirstCompanionAndPersonality()
        type("请输入 TA 的名字吧", "樱桃")
        click("确认并进入对话")
        waitForText("和 TA 说说话吧~")
        assertEquals("樱桃", state().currentSession?.displayName)
        val profile = data.backend.account("13400000001")!!.profiles.single()
        // The picks left at their defaults are image 1 and personality 11.
        assertEquals(listOf(1L, 11L, "樱桃"), listOf(profile.imageId, profile.personalityId, profile.displayName))
    }

    @Test
    fun aBlankNameFallsBackToTheCompanionsName() {
        chooseFirstCompanionAndPersonality()
        type("请输入 TA 的名字吧", "   ")
        click("确认并进入对话")
        waitForText("和 TA 说说话吧~")
        assertEquals("小樱", data.backend.account("13400000001")!!.profiles.single().displayName)
    }

    @Test
    fun anEmptyCatalogueSaysSo() {
        data.backend.imagesOffered = false
        launch()
        waitForText("暂无可用形象")
    }
}
