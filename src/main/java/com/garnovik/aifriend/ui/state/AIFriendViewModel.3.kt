package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.WalletBalance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    /**
     * A missing stored token becomes an empty string, which the isBlank checks treat as logged
     * out.
     */
    private val _uiState = MutableStateFlow(AIFriendUiState(token = sessionStore.token ?: ""))
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()

    // 刷新功能开关，失败时静默忽略。
    private fun refreshFeatureFlags() {
        // Without a token, no request is made and the flags keep their current values.
        if (_uiState.value.token.isBlank()) return
        viewModelScope.launch {
            runCatching {
                featureRepository.getFeatures()
            }.onSuccess { response ->
                _uiState.update {
                    // The flag is on only when the key holds exactly true; a missing key or any
                    // other value leaves it off.
                    it.copy(
                        featureFlags = FeatureFlags(
                            dingfuBleTest = response.features["dingfu_ble_test"] == true,
                        ),
                    )
                }
            }
        }
    }

    // 刷新钱包余额，成功后写入本地缓存。
    fun refreshWallet() {
        if (_uiState.value.token.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingWallet = true) }
            runCatching {
                chatRepository.getWallet().let { WalletBalance(it.goldBalance, it.silverBalance, it.totalBalance) }
            }.onSuccess { wallet ->
                sessionStore.setWallet(wallet)
                _uiState.update { it.copy(wallet = wallet, isLoadingWallet = false) }
            }.onFailure {
                // A failed fetch only clears the loading flag; the wallet in state and in the
                // local cache keeps its last value.
                _uiState.update { state -> state.copy(isLoadingWallet = false) }
            }
        }
    }

    // 密码登录，先校验手机号、密码和协议勾选。
    fun loginWithPassword(phoneNumber: String, password: String, acceptedPolicy: Boolean) {
        viewModelScope.launch {
            setLoading(true)
            // The finally block also runs on each early return@launch, so a validation failure
            // still clears the loading flag set just above.
            try {
                val phone = phoneNumber.trim()
                if (!isValidPhoneNumber(phone)) {
                    showToast("请输入正确的手机号")
                    return@launch
                }
                if (password.isBlank()) {
                    showToast("请输入密码")
                    return@launch
                }
                if (!acceptedPolicy) {
                    showToast("请先阅读并同意用户协议和隐私政策")
                    return@launch
                }
                val result = authRepository.passwordLogin(phone, password, acceptedPolicy)
                completeLogin(result)
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    private companion object
}
