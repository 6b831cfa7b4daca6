package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {

    fun loginWithCode(phoneNumber: String, code: String, acceptedPolicy: Boolean) {
        viewModelScope.launch {
            // Every return@launch below still runs the finally block, so loading is cleared even
            // when validation fails.
            setLoading(true)
            try {
                val normalizedPhone = phoneNumber.trim()
                if (!isValidPhoneNumber(normalizedPhone)) {
                    showToast("请输入正确的手机号")
                    return@launch
                }
                if (code.trim().isBlank()) {
                    showToast("请输入验证码")
                    return@launch
                }
                if (!acceptedPolicy) {
                    showToast("请先阅读并同意用户协议和隐私政策")
                    return@launch
                }

                val result = getAuthRepository().phoneCodeLogin(
                    phoneNumber = normalizedPhone,
                    code = code.trim(),
                    acceptedPolicy = acceptedPolicy
                )
                completeLogin(result)
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, so each attempt shows at most one toast.
     */
    fun register(form: RegisterForm) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val normalizedPhone = form.phoneNumber.trim()
                if (!isValidPhoneNumber(normalizedPhone)) {
                    showToast("请输入正确的手机号")
                    return@launch
                }
                if (form.code.trim().isBlank()) {
                    showToast("请输入验证码")
                    return@launch
                }
                if (form.nickname.trim().isBlank()) {
                    showToast("请输入昵称")
                    return@launch
                }
                // The password is never trimmed. Spaces count toward the six-character minimum and
                // must match confirmPassword exactly, so "12345 " passes with length 6.
                if (form.password.length < 6) {
                    showToast("密码长度至少 6 位")
                    return@launch
                }
                if (form.password != form.confirmPassword) {
                    showToast("两次输入的密码不一致")
                    return@launch
                }
                if (!form.acceptedPolicy) {
                    showToast("请先阅读并同意用户协议和隐私政策")
                    return@launch
                }

                // Phone, code and nickname are sent trimmed, but both passwords are sent exactly
                // as typed.
                val result = getAuthRepository().registerPhone(
                    phoneNumber = normalizedPhone,
                    code = form.code.trim(),
                    nickname = form.nickname.trim(),
                    gender = form.gender,
                    password = form.password,
                    confirmPassword = form.confirmPassword,
                    acceptedPolicy = form.acceptedPolicy
                )
                completeLogin(result)
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

}
