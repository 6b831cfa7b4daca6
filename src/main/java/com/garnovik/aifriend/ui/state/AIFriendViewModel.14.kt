package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.api.ApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AIFriendUiState())

    fun bindHardwareDevice(
        deviceCode: String,
        displayName: String?,
        onSuccess: (() -> Unit)? = null,
    ) {
        val normalizedCode = deviceCode.trim()
        // Blank or whitespace-only input stops here, before the saving flag is set or any request
        // is made.
        if (normalizedCode.isBlank()) {
            _uiState.update { it.copy(toastMessage = ToastState("设备编码不能为空")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareBindingSaving = true) }
            try {
                hardwareRepository.bindDevice(normalizedCode, displayName)
                // Reloads the whole list from the repository instead of adding locally. A failure
                // in either call reaches the catch below.
                val devices = hardwareRepository.getDevices()
                _uiState.update {
                    it.copy(
                        hardwareDevices = devices,
                        hardwareBindingSaving = false,
                        toastMessage = ToastState("设备绑定成功", "success"),
                    )
                }
                // Runs only on success, after the new list is in state.
                onSuccess?.invoke()
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        hardwareBindingSaving = false,
                        toastMessage = ToastState(throwable.message ?: "设备绑定失败"),
                    )
                }
            }
        }
    }

    fun unbindHardwareDevice(deviceId: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareDeletingId = deviceId) }
            try {
                hardwareRepository.unbindDevice(deviceId)
                val devices = hardwareRepository.getDevices()
                _uiState.update {
                    it.copy(
                        hardwareDevices = devices,
                        hardwareDeletingId = null,
                        toastMessage = ToastState("设备已删除", "success"),
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        hardwareDeletingId = null,
                        toastMessage = ToastState(throwable.message ?: "设备删除失败"),
                    )
                }
            }
        }
    }

    fun showHardwareEditUnavailable() {
        showToast("暂不支持编辑设备信息")
    }

    fun connectHardwareDevice(deviceId: Long, onConnected: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareConnectingId = deviceId) }
            // Waits a fixed 700 ms without calling any repository, then always clears the
            // connecting id and runs onConnected.
            delay(700)
            _uiState.update { it.copy(hardwareConnectingId = null) }
            onConnected()
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * A blank message counts as missing, so the fallback text is shown.
     */
    private fun Throwable.userMessage(): String =
        message?.takeIf(String::isNotBlank) ?: "请求失败，请稍后重试"

    /**
     * True for an ApiException whose code is "insufficient_credits" or whose status is 402, so
     * either signal is enough.
     */
    private fun Throwable.isInsufficientCredits(): Boolean =
        this is ApiException && (
            code == "insufficient_credits" ||
                statusCode == HTTP_PAYMENT_REQUIRED
            )

    private companion object {
        const val HTTP_PAYMENT_REQUIRED = 402
    }

    private enum class VoiceCaptureMode {
        Draft,
        Message,
    }
}
