package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Coroutine-driven actions for password reset, phone verification code requests and slider
// captcha verification. Outcomes are reported through the UI state and navigation flows.
//
// Helpers declared elsewhere in this class:
//   private fun getAuthRepository(): AuthRepository
//   private fun startPhoneCodeCooldown()
//   fun setLoading(value: Boolean)
//   private fun isValidPhoneNumber(phoneNumber: String): Boolean
//   private fun showToast(message: String, type: String = ...)
//   fun Throwable.userMessage(): String
class AIFriendViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(AIFriendUiState())

    /**
     * No replay, so a route emitted while nothing collects is dropped; the 8-slot buffer lets emit
     * return without waiting on a slow collector.
     */
    private val _navigation = MutableSharedFlow<String>(extraBufferCapacity = 8)

    fun resetPassword(form: ResetPasswordForm) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val phoneNumber = form.phoneNumber.trim()
                when {
                    !isValidPhoneNumber(phoneNumber) -> {
                        showToast("请输入正确的手机号")
                        // Returning from inside the try still runs the finally block, so loading
                        // is cleared on every validation failure too.
                        return@launch
                    }

                    form.code.trim().isBlank() -> {
                        showToast("请输入验证码")
                        return@launch
                    }

                    // Length is checked on the untrimmed password, and the untrimmed value is what
                    // gets sent.
                    form.password.length < 6 -> {
                        showToast("密码长度至少 6 位")
                        return@launch
                    }

                    form.password != form.confirmPassword -> {
                        showToast("两次输入的密码不一致")
                        return@launch
                    }
                }

                val response = getAuthRepository().resetPhonePassword(
                    phoneNumber = phoneNumber,
                    code = form.code.trim(),
                    password = form.password,
                    confirmPassword = form.confirmPassword,
                    acceptedPolicy = form.acceptedPolicy
                )
                // A blank server message falls back to the default success text. Navigation
                // happens only if the call did not throw.
                showToast(response.message.ifBlank { "密码重置成功，请重新登录" }, "success")
                _navigation.emit("login")
            } catch (exception: Exception) {
                showToast(exception.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun preparePhoneCodeCaptcha(phoneNumber: String, scene: String) {
        viewModelScope.launch {
            try {
                // While the cooldown is running, the request is ignored without a toast.
                if (_uiState.value.phoneCodeCooldownSeconds > 0) return@launch
                val normalizedPhone = phoneNumber.trim()
                if (!isValidPhoneNumber(normalizedPhone)) {
                    showToast("请输入正确的手机号")
                    return@launch
                }

                _uiState.update { it.copy(phoneCodeSending = true) }

                // The phone and scene are stored with the challenge, so the verify step uses the
                // number captured here, not the current input.
                val challenge = getAuthRepository().createSliderCaptchaChallenge()
                _uiState.update {
                    it.copy(
                        captchaChallenge = challenge,
                        captchaScene = scene,
                        captchaPhoneNumber = normalizedPhone,
                        phoneCodeSending = false
                    )
                }
            } catch (exception: Exception) {
                _uiState.update { it.copy(phoneCodeSending = false) }
                showToast(exception.userMessage())
            }
        }
    }

    fun verifyCaptchaAndSendCode(sliderX: Int, durationMs: Int) {
        viewModelScope.launch {
            // Does nothing unless a challenge was prepared first.
            val challenge = _uiState.value.captchaChallenge ?: return@launch
            val phoneNumber = _uiState.value.captchaPhoneNumber
            val scene = _uiState.value.captchaScene
            try {
                _uiState.update { it.copy(phoneCodeSending = true) }
                val repository = getAuthRepository()
                val verificationToken = repository.verifySliderCaptcha(
                    challengeId = challenge.challengeId,
                    sliderX = sliderX,
                    durationMs = durationMs,
                    phoneNumber = phoneNumber,
                    scene = scene
                )
                // Must follow verification, because the code request needs the token that
                // verification returns.
                repository.sendPhoneCode(
                    phoneNumber = phoneNumber,
                    captchaVerificationToken = verificationToken,
                    scene = scene
                )
                showToast("验证码已发送", "success")
                startPhoneCodeCooldown()
                // The challenge is cleared only after a successful send.
                _uiState.update {
                    it.copy(
                        captchaChallenge = null,
                        captchaPhoneNumber = "",
                        phoneCodeSending = false
                    )
                }
            } catch (exception: Exception) {
                // On failure the challenge and phone are kept, so the slider can be retried.
                _uiState.update { it.copy(phoneCodeSending = false) }
                showToast(exception.userMessage())
            }
        }
    }

}
