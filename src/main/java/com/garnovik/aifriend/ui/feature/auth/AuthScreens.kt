/*
 * Phone-number sign-in screens: login by password or by code, registration, password reset and a
 * policy viewer, each laid out through AuthPage inside an AppPageCard. Every form keeps its field
 * values in rememberSaveable state and hands them out only through callbacks when submitted;
 * state.loading disables the submit buttons, and the forms don't check the values themselves.
 * Sending a code goes through CaptchaActions: CodeRow calls onRequestCode with the phone number.
 * SliderCaptchaDialog appears whenever state.captchaChallenge is non-null and reports the drag
 * through onVerify, while its buttons call onRefresh and onDismiss. The cooldown and sending flags
 * in state drive the send button.
 */
package com.garnovik.aifriend.ui.feature.auth

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.garnovik.aifriend.BuildConfig
import com.garnovik.aifriend.data.model.SliderCaptchaChallengeResult
import com.garnovik.aifriend.ui.component.AppPageCard
import com.garnovik.aifriend.ui.component.AppTextField
import com.garnovik.aifriend.ui.component.PrimaryPillButton
import com.garnovik.aifriend.ui.design.Pink
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.media.mediaUrl
import com.garnovik.aifriend.ui.state.AIFriendUiState
import com.garnovik.aifriend.ui.state.RegisterForm
import com.garnovik.aifriend.ui.state.ResetPasswordForm
import kotlin.math.roundToInt

/** What a screen that sends phone codes hands to its captcha: verify(sliderX, durationMs), refresh, dismiss. */
class CaptchaActions(
    val onRequestCode: (String) -> Unit,
    val onVerify: (Int, Int) -> Unit,
    val onRefresh: () -> Unit,
    val onDismiss: () -> Unit,
)

/**
 * One secret variable holds either the password or the code, so switching mode clears it. On
 * submit the mode picks onLoginWithCode or onLoginWithPassword, and the accepted flag is passed
 * along as it is rather than blocking the button.
 */
@Composable
fun LoginScreen(
    state: AIFriendUiState,
    onLoginWithPassword: (String, String, Boolean) -> Unit,
    onLoginWithCode: (String, String, Boolean) -> Unit,
    captcha: CaptchaActions,
    onRegister: () -> Unit,
    onResetPassword: () -> Unit,
    onOpenPolicy: (String) -> Unit,
) {
    var byCode by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var secret by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    AuthPage("登录") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !byCode, onClick = { byCode = false; secret = "" }, label = { Text("密码登录") })
            FilterChip(selected = byCode, onClick = { byCode = true; secret = "" }, label = { Text("验证码登录") })
        }
        // Phone input is cut to its first 11 characters but not otherwise filtered; pasting a
        // 12-character string keeps the first 11.
        Field(phone, { phone = it.take(11) }, "请输入手机号")
        if (byCode) {
            CodeRow(state, secret, { secret = it }) { captcha.onRequestCode(phone) }
        } else {
            Field(secret, { secret = it }, "请输入密码", PasswordVisualTransformation())
        }
        PolicyConsent(accepted, { accepted = it }, onOpenPolicy)
        PrimaryPillButton("登录", Modifier.fillMaxWidth(), enabled = !state.loading) {
            if (byCode) onLoginWithCode(phone, secret, accepted) else onLoginWithPassword(phone, secret, accepted)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onRegister) { Text("注册账号", color = TextMuted) }
            TextButton(onClick = onResetPassword) { Text("忘记密码", color = TextMuted) }
        }
    }
    /**
     * Composed beside the page rather than inside it; it renders nothing while there is no
     * challenge.
     */
    SliderCaptchaDialog(state, captcha)
}

/**
 * Gender is stored as the string "female" or "male" and starts as female. Password and confirm go
 * into RegisterForm unchanged: this screen neither compares them nor checks the six-character
 * minimum named in the placeholder.
 */
@Composable
fun RegisterScreen(
    state: AIFriendUiState,
    onRegister: (RegisterForm) -> Unit,
    captcha: CaptchaActions,
    onBack: () -> Unit,
    onOpenPolicy: (String) -> Unit,
) {
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf("female") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    AuthPage("注册账号", onBack) {
        Field(phone, { phone = it.take(11) }, "请输入手机号")
        CodeRow(state, code, { code = it }) { captcha.onRequestCode(phone) }
        // Nickname is cut to 16 characters as it is typed.
        Field(nickname, { nickname = it.take(16) }, "请输入昵称")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = gender == "female", onClick = { gender = "female" }, label = { Text("女") })
            FilterChip(selected = gender == "male", onClick = { gender = "male" }, label = { Text("男") })
        }
        Field(password, { password = it }, "请设置密码（至少 6 位）", PasswordVisualTransformation())
        Field(confirm, { confirm = it }, "请再次输入密码", PasswordVisualTransformation())
        PolicyConsent(accepted, { accepted = it }, onOpenPolicy)
        PrimaryPillButton("注册", Modifier.fillMaxWidth(), enabled = !state.loading) {
            onRegister(RegisterForm(phone, code, nickname, gender, password, confirm, accepted))
        }
    }
    SliderCaptchaDialog(state, captcha)
}

/**
 * The same code flow as registration, with a new password and confirmation. Both go into
 * ResetPasswordForm unchanged, so this screen does not check that they match.
 */
@Composable
fun ResetPasswordScreen(
    state: AIFriendUiState,
    onReset: (ResetPasswordForm) -> Unit,
    captcha: CaptchaActions,
    onBack: () -> Unit,
    onOpenPolicy: (String) -> Unit,
) {
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    AuthPage("找回密码", onBack) {
        Field(phone, { phone = it.take(11) }, "请输入手机号")
        CodeRow(state, code, { code = it }) { captcha.onRequestCode(phone) }
        Field(password, { password = it }, "请设置新密码（至少 6 位）", PasswordVisualTransformation())
        Field(confirm, { confirm = it }, "请再次输入新密码", PasswordVisualTransformation())
        PolicyConsent(accepted, { accepted = it }, onOpenPolicy)
        PrimaryPillButton("重置密码", Modifier.fillMaxWidth(), enabled = !state.loading) {
            onReset(ResetPasswordForm(phone, code, password, confirm, accepted))
        }
    }
    SliderCaptchaDialog(state, captcha)
}

/** The user agreement or the privacy policy ("user-agreement" / "privacy-policy"), as the server serves it. */
@Composable
fun PolicyScreen(policyType: String, onBack: () -> Unit) {
    // Any policyType other than "privacy-policy" shows the user agreement, including an unknown
    // value.
    val privacy = policyType == "privacy-policy"
    val url = mediaUrl(if (privacy) BuildConfig.PRIVACY_POLICY_URL else BuildConfig.USER_AGREEMENT_URL)
    AppPageCard(title = if (privacy) "隐私政策" else "用户协议", onBack = onBack) {
        // The URL is loaded only when factory creates the WebView. There is no update step, so
        // recomposition does not reload the page.
        AndroidView(factory = { context -> WebView(context).apply { loadUrl(url) } }, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Puts the form in a vertically scrolling column inside the page card, so forms taller than the
 * card can scroll, with 12dp between items.
 */
@Composable
private fun AuthPage(title: String, onBack: (() -> Unit)? = null, content: @Composable () -> Unit) {
    AppPageCard(title = title, onBack = onBack) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/**
 * A full-width AppTextField with the default start alignment; a visual transformation is passed
 * only for password fields.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) = AppTextField(value, onValueChange, placeholder, Modifier.fillMaxWidth(), visualTransformation = visualTransformation)

/** The code field and its send button, which counts down the cooldown. */
@Composable
private fun CodeRow(state: AIFriendUiState, code: String, onCodeChange: (String) -> Unit, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Codes are cut to 6 characters as they are typed.
        AppTextField(code, { onCodeChange(it.take(6)) }, "请输入验证码", Modifier.weight(1f))
        // While the cooldown is above zero, the button shows the seconds left (for example "42s")
        // and is disabled. It is also disabled while state.codeSending is true.
        val cooling = state.phoneCodeCooldownSeconds > 0
        TextButton(onClick = onSend, enabled = !cooling && !state.codeSending) {
            Text(if (cooling) "${state.phoneCodeCooldownSeconds}s" else "获取验证码", color = PinkDeep)
        }
    }
}

@Composable
private fun PolicyConsent(accepted: Boolean, onAcceptedChange: (Boolean) -> Unit, onOpenPolicy: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox only toggles consent. Tapping either title calls onOpenPolicy with
        // "user-agreement" or "privacy-policy", the same keys that PolicyScreen checks.
        Checkbox(accepted, onAcceptedChange, colors = CheckboxDefaults.colors(checkedColor = PinkDeep))
        Text("我已阅读并同意", color = TextMuted)
        Text("《用户协议》", Modifier.clickable { onOpenPolicy("user-agreement") }, color = PinkDeep)
        Text("和", color = TextMuted)
        Text("《隐私政策》", Modifier.clickable { onOpenPolicy("privacy-policy") }, color = PinkDeep)
    }
}

/**
 * Guards sending a code: the piece is dragged along the track to the gap at targetHintX; on release
 * the end position (in the challenge's units) and the press-to-release time go to verify.
 */
@Composable
private fun SliderCaptchaDialog(state: AIFriendUiState, actions: CaptchaActions) {
    // With no challenge the function returns early and composes nothing, so the dialog closes as
    // soon as state drops the challenge.
    val challenge: SliderCaptchaChallengeResult = state.captchaChallenge ?: return
    val density = LocalDensity.current
    // The drag offset is kept in pixels. It is keyed on challengeId, so a new challenge starts the
    // piece back at the left.
    var offsetPx by remember(challenge.challengeId) { mutableFloatStateOf(0f) }
    // While a code is being sent or a captcha is loading, the piece is greyed out, dragging stops
    // and the refresh button is disabled.
    val busy = state.codeSending || state.captchaLoading
    AlertDialog(
        onDismissRequest = actions.onDismiss,
        title = { Text("安全验证") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("拖动滑块，把拼图移到缺口处", color = TextMuted)
                // The track is sliderWidth by puzzleSize, with the challenge numbers used directly
                // as dp. The translucent box at targetHintX marks the gap.
                Box(Modifier.width(challenge.sliderWidth.dp).height(challenge.puzzleSize.dp).clip(RoundedCornerShape(8.dp)).background(Pink)) {
                    Box(Modifier.offset(x = challenge.targetHintX.dp).size(challenge.puzzleSize.dp).background(TextMain.copy(alpha = 0.35f)))
                    Box(
                        Modifier
                            .offset { IntOffset(offsetPx.roundToInt(), 0) }
                            .size(challenge.puzzleSize.dp)
                            .background(if (busy) TextMuted else PinkDeep)
                            .semantics { contentDescription = "拼图滑块" }
                            .pointerInput(challenge.challengeId, busy) {
                                // pointerInput restarts when challengeId or busy changes. While
                                // busy, the block exits at once, so no gesture is handled until
                                // busy clears.
                                if (busy) return@pointerInput
                                // The furthest the piece can travel is the track width minus the
                                // piece width, in pixels. For example, sliderWidth 300 and
                                // puzzleSize 50 at density 2 give 500px.
                                val maxPx = (challenge.sliderWidth - challenge.puzzleSize).dp.toPx()
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    // upTime starts at the press time and moves with each drag
                                    // event, so a press with no horizontal movement reports 0ms.
                                    var upTime = down.uptimeMillis
                                    // Each move adds its x change to the offset, clamped to
                                    // between 0 and maxPx, and is consumed so nothing else handles
                                    // it. The call returns when the pointer lifts or the gesture
                                    // is cancelled, and verification runs in both cases.
                                    horizontalDrag(down.id) { change ->
                                        offsetPx = (offsetPx + change.positionChange().x).coerceIn(0f, maxPx)
                                        upTime = change.uptimeMillis
                                        change.consume()
                                    }
                                    // Converts the final pixel offset back to dp, the challenge's
                                    // units, and rounds it. Continuing the example, 240px at
                                    // density 2 gives sliderX 120.
                                    val sliderX = with(density) { offsetPx.toDp().value }.roundToInt()
                                    // The piece snaps back to 0 after each report, so the next try
                                    // starts from the left.
                                    actions.onVerify(sliderX, (upTime - down.uptimeMillis).toInt())
                                    offsetPx = 0f
                                }
                            },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = actions.onRefresh, enabled = !busy) { Text("换一张", color = PinkDeep) } },
        dismissButton = { TextButton(onClick = actions.onDismiss) { Text("关闭", color = TextMuted) } },
    )
}
