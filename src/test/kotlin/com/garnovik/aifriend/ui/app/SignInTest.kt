package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and signing in, through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * Every successful sign-in here passes through the age confirmation before reaching the
     * companion picker.
     */
    private fun confirmAge() = click("我已年满 18 周岁")

    @Test
    fun signedOutStartsAtLoginAndSignsInWithAPassword() {
        data.signUp("13700000001", "secret1")
        // The account stays on the backend but the device forgets it, so launch starts at login.
        runBlocking { data.store.clear() }
        launch()
        waitForText("密码登录")
        type("请输入手机号", "13700000001")
        type("请输入密码", "secret1")
        acceptPolicy()
        click("登录")
        confirmAge()
        waitForText("左右滑动选择您的伴侣")
    }

    @Test
    fun aStoredSessionStartsAtItsDestination() {
        data.signUp("13700000002")
        // With age already confirmed, the stored session skips both login and the age screen.
        runBlocking { data.auth.confirmAge() }
        launch()
        waitForText("左右滑动选择您的伴侣")
    }

    @Test
    fun aStoredSessionTheServerNoLongerKnowsStartsAtLogin() {
        data.signUp("13700000006")
        // Resetting the backend forgets the account, so the stored token is rejected at start and
        // cleared.
        data.backend.reset()
        launch()
        waitForText("密码登录")
        assertEquals("", runBlocking { data.store.currentToken() })
    }

    @Test
    fun signsInWithACodeSentThroughTheCaptcha() {
        launch()
        click("验证码登录")
        type("请输入手机号", "13700000003")
        click("获取验证码")
        // The code is only sent after the slider captcha is solved.
        solveCaptcha()
        waitForText("验证码已发送")
        type("请输入验证码", data.backend.codes.getValue("13700000003"))
        acceptPolicy()
        click("登录")
        confirmAge()
        waitForText("左右滑动选择您的伴侣")
        // Polls the backend while running the looper, because the confirmation request may still
        // be in flight when the screen appears.
        waitUntil("the age confirmation reaches the server") { data.backend.account("13700000003")?.ageConfirmed == true }
    }

    @Test
    fun registersANewAccount() {
        launch()
        click("注册账号")
        type("请输入手机号", "13700000004")
        click("获取验证码")
        solveCaptcha()
        waitForText("验证码已发送")
        type("请输入验证码", data.backend.codes.getValue("13700000004"))
        type("请输入昵称", "小红")
        type("请设置密码（至少 6 位）", "secret4")
        type("请再次输入密码", "secret4")
        acceptPolicy()
        click("注册")
        confirmAge()
        waitForText("左右滑动选择您的伴侣")
        assertEquals("小红", data.backend.account("13700000004")?.nickname)
    }

    @Test
    fun resetsAPasswordThenSignsInWithIt() {
        data.signUp("13700000005", "secret5")
        runBlocking { data.store.clear() }
        launch()
        click("忘记密码")
        type("请输入手机号", "13700000005")
        click("获取验证码")
        solveCaptcha()
        waitForText("验证码已发送")
        type("请输入验证码", data.backend.codes.getValue("13700000005"))
        type("请设置新密码（至少 6 位）", "newpass5")
        type("请再次输入新密码", "newpass5")
        click("重置密码")
        waitForText("密码已重置")
        // After a reset the app is back on the password login, so the new password is used there.
        type("请输入手机号", "13700000005")
        type("请输入密码", "newpass5")
        acceptPolicy()
        click("登录")
        confirmAge()
        waitForText("左右滑动选择您的伴侣")
    }

    @Test
    fun aBadPhoneNumberIsRefused() {
        launch()
        // A four-digit number is refused with a prompt and never signs in.
        type("请输入手机号", "1230")
        click("登录")
        waitForText("请输入正确的手机号")
    }
}
