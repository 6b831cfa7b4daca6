package com.garnovik.aifriend.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.api.ApiClient
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.repository.AuthRepository
import com.garnovik.aifriend.data.repository.ChatRepository
import com.garnovik.aifriend.data.repository.FeatureRepository
import com.garnovik.aifriend.data.repository.FeedbackRepository
import com.garnovik.aifriend.data.repository.HardwareRepository
import com.garnovik.aifriend.data.repository.OnboardingRepository
import com.garnovik.aifriend.util.VoiceRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private enum class VoiceCaptureMode {
        Draft,
        Message,
    }

    private companion object {
        // Shortest voice recording, in milliseconds.
        const val MinVoiceDurationMs = 600L
    }

    /**
     * One instance is shared by the stores, the client and every repository, so all of them
     * tolerate unknown fields and write default-valued properties.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    internal val sessionStore = SessionStore(application.applicationContext, json)
    internal val voiceMessageStore = VoiceMessageStore(application.applicationContext, json)

    // The callback clears the stored session.
    private val apiClient = ApiClient(
        sessionStore,
        { sessionStore.clear() },
        json,
    )
    /**
     * Repositories are built on first use, not when the ViewModel is created.
     */
    private val authRepository by lazy { AuthRepository(apiClient.api, sessionStore, json) }
    internal val chatRepository by lazy { ChatRepository(apiClient.api, sessionStore, json) }
    private val onboardingRepository by lazy { OnboardingRepository(apiClient.api, json) }
    private val hardwareRepository by lazy { HardwareRepository(apiClient.api, json) }
    private val feedbackRepository by lazy {
        FeedbackRepository(apiClient.api, json, getApplication<Application>().applicationContext)
    }
    private val featureRepository by lazy { FeatureRepository(apiClient.api, json) }
    internal val voiceRecorder = VoiceRecorder(application.cacheDir)
    private var voiceCaptureMode = VoiceCaptureMode.Draft

    private var phoneCodeCooldownJob: Job? = null
    private var sendMessageJob: Job? = null
    private val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, a route emitted while nothing collects this flow is dropped, and
     * emit suspends until current collectors take it.
     */
    private val _navigation = MutableSharedFlow<String>()
    val navigation: SharedFlow<String> = _navigation.asSharedFlow()

    private var appInitializationStarted = false

    /**
     * Both collectors live in viewModelScope and stop when the ViewModel is cleared.
     */
    init {
        observeSession()
        observeVoiceMessages()
    }

    private fun observeVoiceMessages() {
        viewModelScope.launch {
            // Each emission replaces the whole list in the UI state.
            voiceMessageStore.messages.collect { messages ->
                _uiState.update { it.copy(voiceMessages = messages) }
            }
        }
    }

    private fun observeSession() {
        viewModelScope.launch {
            // A cleared session is mirrored here too, because every emission is copied in.
            sessionStore.session.collect { session ->
                _uiState.update { it.copy(session = session) }
            }
        }
    }

}
