package com.garnovik.aifriend.ui.feature

import android.graphics.Bitmap
import android.net.Uri
import com.garnovik.aifriend.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Settings, the account and feedback, through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val phone = "13300000001"

    @Before
    fun openSettings() {
        data.signUpWithChat(phone)
        launch()
        waitForText("和 TA 说说话吧~")
        tap("设置")
        waitForText("银币 ${data.backend.account(phone)!!.silver}")
    }

    private fun option(title: String) {
        scrollTo(title)
        click(title)
    }

    @Test
    fun logoutReturnsToLogin() {
        option("退出登录")
        waitForText("密码登录")
    }

    @Test
    fun aConfirmedDeletionRemovesTheAccount() {
        option("注销账号")
        click("确认注销")
        waitForText("密码登录")
        assertNull(data.backend.account(phone))
    }

    @Test
    fun aChangedPasswordSignsIn() {
        option("修改密码")
        type("请输入原密码", "secret1")
        type("请输入新密码", "secret9")
        type("请再次输入新密码", "secret9")
        click("确认修改")
        waitForText("密码已修改，请重新登录")
        type("请输入手机号", phone)
        type("请输入密码", "secret9")
        acceptPolicy()
        click("登录")
        waitForText("和 TA 说说话吧~")
    }

    @Test
    fun feedbackWithAPictureIsListedUnderMessages() {
        // An 8x8 PNG in the cache directory gives the picker a real file to upload.
        val picture = File(data.context.cacheDir, "screenshot.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        option("用户反馈")
        type("请描述你遇到的问题", "语音没有声音")
        click("+ 添加图片")
        pickImage(Uri.fromFile(picture))
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("已选图片")).fetchSemanticsNodes().isNotEmpty() }
        click("提交反馈")
        waitForText("反馈已提交")
        val ticket = data.backend.account(phone)!!.tickets.single()
        assertEquals(listOf("feedback", "语音没有声音", 1), listOf(ticket.type, ticket.content, ticket.attachments.size))

        option("留言记录")
        waitForText("语音没有声音")
        // Ticket numbers are T plus the account's ticket count padded to five digits, so this
        // first one is T00001.
        waitForText(ticket.ticketNo)
    }

    @Test
    fun aReportNeedsAReason() {
        option("举报")
        click("提交举报")
        waitForText("请选择举报原因")
    }
}
