package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.StartDestination
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AIFriendUiState())
    /**
     * With no replay, an event emitted while nothing collects is dropped; the one-slot buffer lets
     * emit return without waiting while a collector is still busy.
     */
    private val _navigation = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private var phoneCodeCooldownJob: Job? = null

    fun refreshCaptchaChallenge() {
        viewModelScope.launch {
            // Only refresh a challenge that is already shown, and not while a code is being sent.
            if (_uiState.value.captchaChallenge == null || _uiState.value.codeSending) return@launch
            try {
                _uiState.update { it.copy(captchaLoading = true) }
                val challenge = getAuthRepository().createSliderCaptchaChallenge()
                _uiState.update {
                    it.copy(
                        captchaChallenge = challenge,
                        captchaLoading = false,
                    )
                }
            } catch (error: Exception) {
                // The earlier challenge stays shown; only the loading flag is cleared.
                _uiState.update {
                    it.copy(captchaLoading = false)
                }
                showToast(error.userMessage())
            }
        }
    }

    fun dismissCaptcha() {
        _uiState.update {
            it.copy(
                captchaChallenge = null,
                captchaTargetPhone = "",
                captchaLoading = false,
            )
        }
    }

    private fun startPhoneCodeCooldown() {
        // Cancelling first keeps two countdowns from writing the seconds field in turn.
        phoneCodeCooldownJob?.cancel()
        phoneCodeCooldownJob = viewModelScope.launch {
            // Counts 60, 59 … 1, one value per second, then 0 after about 60 seconds.
            for (second in 60 downTo 1) {
                _uiState.update { it.copy(phoneCodeCooldownSeconds = second) }
                delay(1_000)
            }
            _uiState.update { it.copy(phoneCodeCooldownSeconds = 0) }
        }
    }

    private suspend fun completeLogin(result: LoginResult) {
        refreshFeatureFlags()
        val hasCurrentChat = if (result.hasProfile) {
            // A failed restore counts as no current chat, so the user goes to the role list
            // instead.
            runCatching { restoreCurrentChat() }.getOrDefault(false)
        } else {
            false
        }
        if (hasCurrentChat) {
            _uiState.update { it.copy(startDestination = StartDestination.Chat) }
            navigateToCurrentChat()
        } else {
            _uiState.update { it.copy(startDestination = StartDestination.Welcome, hasActiveChat = false) }
            _navigation.emit("role-list")
        }
    }

    fun confirmAge() {
        viewModelScope.launch {
            setLoading(true)
            try {
                getAuthRepository().confirmAge()
            } catch (error: Exception) {
                showToast(error.userMessage())
            } finally {
                // Runs on failure too, so the loading flag never stays set.
                setLoading(false)
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            getAuthRepository().logout()
            // Replaces the whole state, so every other field returns to its default.
            _uiState.value = AIFriendUiState(isInitialized = true, startDestination = StartDestination.Login)
            _navigation.emit("login")
        }
    }

    private companion object
}
