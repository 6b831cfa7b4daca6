package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.model.StartDestination
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AIFriendUiState())

    private val _navigation = MutableSharedFlow<String>()

    fun deleteCurrentAccount() {
        viewModelScope.launch {
            setLoading(true)
            try {
                getAuthRepository().deleteCurrentAccount()
                // Reset to a fresh state that starts at the login screen
                _uiState.update { AIFriendUiState(true, startDestination = StartDestination.Login) }
                // The state is reset before this emit because the shared flow keeps no replay.
                // With no collector the event is lost, but startDestination still points to Login.
                _navigation.emit("login")
            } catch (e: Exception) {
                showToast(userMessage(e))
            } finally {
                // Clears loading after success, failure or cancellation.
                setLoading(false)
            }
        }
    }

    fun changePassword(oldPassword: String?, newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            setLoading(true)
            try {
                getAuthRepository().changePassword(oldPassword, newPassword, confirmPassword)
                getAuthRepository().logout()
                // Logout runs before this reset, so if either call throws, the old state is kept
                // and only the error toast shows. The state is rebuilt whole rather than copied,
                // so every earlier field is dropped.
                _uiState.update { AIFriendUiState(true, startDestination = StartDestination.Login) }
                _navigation.emit("login")
                showToast("密码已修改，请重新登录", "success")
            } catch (e: Exception) {
                showToast(userMessage(e))
            } finally {
                setLoading(false)
            }
        }
    }

    fun loadImages() {
        viewModelScope.launch {
            setLoading(true)
            try {
                _uiState.update { it.copy(images = getOnboardingRepository().getImages()) }
            } catch (e: Exception) {
                showToast(userMessage(e))
            } finally {
                setLoading(false)
            }
        }
    }

    fun beginOnboardingFlow(createNew: Boolean) {
        _uiState.update {
            it.copy(createAIFriendFlow = createNew)
        }
    }

}
