/*
 * Holds the app's screen state in one AIFriendUiState StateFlow and changes it in response to user
 * actions: login, registration, captcha-gated SMS codes, onboarding choices, chat sessions, voice
 * input, feedback and hardware devices. Each public action launches a coroutine in viewModelScope,
 * calls a repository, and writes the result or a toast into the state with update. Screen changes
 * go out as route strings on a separate navigation flow. From init, the stored session and voice
 * messages are collected for the view model's whole lifetime. Many actions share one loading flag
 * and one toast slot, and chat sending requires a current session and a confirmed AI chat privacy
 * notice.
 */
package com.garnovik.aifriend.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.data.api.ApiClient
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.local.VoiceMessageStore
import com.garnovik.aifriend.data.model.ChatProfile
import com.garnovik.aifriend.data.model.ChatSession
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.StartDestination
import com.garnovik.aifriend.data.model.WalletBalance
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.data.repository.AuthRepository
import com.garnovik.aifriend.data.repository.ChatRepository
import com.garnovik.aifriend.data.repository.FeatureRepository
import com.garnovik.aifriend.data.repository.FeedbackRepository
import com.garnovik.aifriend.data.repository.HardwareRepository
import com.garnovik.aifriend.data.repository.OnboardingRepository
import com.garnovik.aifriend.ui.app.Routes
import com.garnovik.aifriend.util.VoiceRecordResult
import com.garnovik.aifriend.util.VoiceRecorder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Decides what finishVoiceInput does with a transcript. Draft deletes the recording and puts
     * the text in voiceTranscriptDraft. Message sends the text and the file together as a voice
     * chat message.
     */
    private enum class VoiceCaptureMode {
        Draft,
        Message,
    }

    private companion object {
        // Shortest voice recording, in milliseconds.
        const val MinVoiceDurationMs = 600L
        /**
         * HTTP 402 Payment Required. isInsufficientCredits treats this status the same as the
         * insufficient_credits error code.
         */
        const val HTTP_PAYMENT_REQUIRED = 402
    }

    /**
     * One Json instance is shared by both local stores, the API client and every repository.
     * Unknown response keys are skipped and default values are written out the same way
     * everywhere.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Both stores are built eagerly with the application context, so no Activity is held by this
     * view model.
     */
    internal val sessionStore = SessionStore(application.applicationContext, json)
    internal val voiceMessageStore = VoiceMessageStore(application.applicationContext, json)

    // The callback clears the stored session.
    private val apiClient = ApiClient(
        sessionStore,
        { sessionStore.clear() },
        json,
    )
    /**
     * Repositories are lazy, so each one is built on first use. All of them share apiClient.api
     * and the same Json, and FeedbackRepository also gets the application context.
     */
    private val authRepository by lazy { AuthRepository(apiClient.api, sessionStore, json) }
    internal val chatRepository by lazy { ChatRepository(apiClient.api, sessionStore, json) }
    private val onboardingRepository by lazy { OnboardingRepository(apiClient.api, json) }
    private val hardwareRepository by lazy { HardwareRepository(apiClient.api, json) }
    private val feedbackRepository by lazy {
        FeedbackRepository(apiClient.api, json, getApplication<Application>().applicationContext)
    }
    private val featureRepository by lazy { FeatureRepository(apiClient.api, json) }
    /**
     * VoiceRecorder is given the app's cache directory. The paths in this class delete a recording
     * whenever it is not handed on for sending.
     */
    internal val voiceRecorder = VoiceRecorder(application.cacheDir)
    /**
     * startVoiceInput sets this before recording begins, and finishVoiceInput reads it after
     * transcription. It starts as Draft.
     */
    private var voiceCaptureMode = VoiceCaptureMode.Draft

    /**
     * Job of the running 60-second SMS code countdown. It is kept so a new countdown can cancel
     * the old one.
     */
    private var phoneCodeCooldownJob: Job? = null
    /**
     * Coroutine running the current streamChatMessage call, kept so stopMessageSending can cancel
     * it. Each new send overwrites it.
     */
    internal var sendMessageJob: Job? = null
    /**
     * The single source of screen state. It is internal so code elsewhere in the module that
     * receives this view model can update it, while the UI only sees the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(AIFriendUiState())
    val uiState: StateFlow<AIFriendUiState> = _uiState.asStateFlow()

    /**
     * Carries route strings for the UI to navigate to. With no replay and no buffer, emit suspends
     * until current collectors take the value, and a route emitted while nothing is collecting is
     * dropped. This is why every emit runs inside a coroutine.
     */
    internal val _navigation = MutableSharedFlow<String>()
    val navigation: SharedFlow<String> = _navigation.asSharedFlow()

    private var appInitializationStarted = false

    /**
     * Both collectors start here, so the state follows stored session and voice message changes
     * for as long as the view model lives. They are cancelled together with viewModelScope.
     */
    init {
        observeSession()
        observeVoiceMessages()
    }

    private fun observeVoiceMessages() {
        viewModelScope.launch {
            // Each emission of the stored voice messages is handed to VoiceMessagesFlowCollector
            // together with this view model.
            voiceMessageStore.messages.collect(VoiceMessagesFlowCollector(this@AIFriendViewModel))
        }
    }

    private fun observeSession() {
        viewModelScope.launch {
            // Each emission of the stored session is handed to SessionFlowCollector together with
            // this view model.
            sessionStore.session.collect(SessionFlowCollector(this@AIFriendViewModel))
        }
    }

    /**
     * Runs once per view model; later calls return at once. Public entry settings load in parallel
     * and do not affect where the app starts. A missing token or refresh token leads to Login. A
     * successful refreshMe leads to Chat when a current chat can be restored, and to Welcome
     * otherwise. A failed refreshMe logs out and leads to Login. Every path sets isReady, and the
     * finally clears loading even after the early return.
     */
    fun initializeApp() {
        if (appInitializationStarted) return
        appInitializationStarted = true
        loadPublicEntrySettings()
        viewModelScope.launch {
            setLoading(true)
            // Only the first stored value is read, so the start decision uses the session as it is
            // at launch and ignores later changes.
            val session = sessionStore.session.first()
            try {
                if (session.token.isBlank() || session.refreshToken.isBlank()) {
                    // A token without a refresh token cannot be resumed, so drop it.
                    if (session.token.isNotBlank()) {
                        sessionStore.clear()
                    }
                    _uiState.update {
                        it.copy(
                            isReady = true,
                            startDestination = StartDestination.Login
                        )
                    }
                    return@launch
                }
                // runCatching wraps only refreshMe. An exception thrown by restoreCurrentChat
                // inside onSuccess escapes it and reaches the outer catch, which shows a toast and
                // picks Login as the start destination.
                runCatching { authRepository.refreshMe() }
                    .onSuccess {
                        refreshFeatureFlags()
                        val hasRemoteChat = restoreCurrentChat()
                        if (hasRemoteChat) {
                            _uiState.update {
                                it.copy(
                                    isReady = true,
                                    startDestination = StartDestination.Chat
                                )
                            }
                        } else {
                            _uiState.update {
                                it.copy(
                                    isReady = true,
                                    startDestination = StartDestination.Welcome
                                )
                            }
                        }
                    }
                    .onFailure {
                        // If logout itself throws, the outer catch still sets Login as the start
                        // destination.
                        authRepository.logout()
                        _uiState.update {
                            it.copy(
                                isReady = true,
                                startDestination = StartDestination.Login
                            )
                        }
                    }
            } catch (error: Exception) {
                showToast(error.userMessage())
                _uiState.update {
                    it.copy(
                        isReady = true,
                        startDestination = StartDestination.Login
                    )
                }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The video URL is used only when the setting is present and not blank after trimming. For
     * example, a value of spaces only leaves clearChatHistoryVideoUrl unchanged. Any failure is
     * ignored.
     */
    private fun loadPublicEntrySettings() {
        viewModelScope.launch {
            runCatching { authRepository.getPublicEntry() }.onSuccess { entry ->
                val raw = entry.settings["clear_chat_history_video_url"]
                val url = raw?.trim()?.takeIf { it.isNotBlank() }
                if (url != null) {
                    _uiState.update { it.copy(clearChatHistoryVideoUrl = url) }
                }
            }
        }
    }

    // 刷新功能开关，失败时静默忽略。
    private fun refreshFeatureFlags() {
        // This checks the token held in the UI state, not the stored session, so nothing happens
        // until the state holds a token.
        if (_uiState.value.token.isBlank()) return
        viewModelScope.launch {
            runCatching {
                featureRepository.getFeatures()
            }.onSuccess { response ->
                _uiState.update {
                    // The flag is true only when the map holds exactly true for dingfu_ble_test. A
                    // missing key or any other value gives false.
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
        // Does nothing without a token. walletRefreshing stays set for the duration and is cleared
        // on both success and failure. On success the balance is cached in sessionStore before it
        // is shown. On failure the previously shown wallet stays.
        if (_uiState.value.token.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(walletRefreshing = true) }
            runCatching {
                // Only the gold, silver and total balances are kept from the response.
                chatRepository.getWallet().let { WalletBalance(it.goldBalance, it.silverBalance, it.totalBalance) }
            }.onSuccess { wallet ->
                sessionStore.setWallet(wallet)
                _uiState.update { it.copy(wallet = wallet, walletRefreshing = false) }
            }.onFailure {
                _uiState.update { state -> state.copy(walletRefreshing = false) }
            }
        }
    }

    // 密码登录，先校验手机号、密码和协议勾选。
    fun loginWithPassword(phoneNumber: String, password: String, acceptedPolicy: Boolean) {
        // The checks run in order, and the first failure shows its toast and returns, while the
        // finally still clears loading. The phone is trimmed but the password is sent as typed.
        // completeLogin runs only after the repository call succeeds.
        viewModelScope.launch {
            setLoading(true)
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

    /**
     * Uses the same check order as loginWithPassword. The code is trimmed both for the blank check
     * and for the request.
     */
    fun loginWithCode(phoneNumber: String, code: String, acceptedPolicy: Boolean) {
        viewModelScope.launch {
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

                val result = authRepository.phoneCodeLogin(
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
     * Validation order is phone, code, nickname, password length, password match, then policy.
     * Phone, code and nickname are trimmed before sending; passwords are not. A successful
     * registration then goes through completeLogin, just like a login.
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
                // The length counts the untrimmed password, so "12345" is rejected and "123456"
                // passes. confirmPassword must match exactly, spaces included.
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

                val result = authRepository.registerPhone(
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

    /**
     * Applies the same phone, code and password checks as register, each in a when branch that
     * returns. The policy flag is passed through without a check. On success the server's message
     * is shown, or a default text when it is blank. The user is then sent to the login route
     * without being logged in here.
     */
    fun resetPassword(form: ResetPasswordForm) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val phoneNumber = form.phoneNumber.trim()
                when {
                    !isValidPhoneNumber(phoneNumber) -> {
                        showToast("请输入正确的手机号")
                        return@launch
                    }

                    form.code.trim().isBlank() -> {
                        showToast("请输入验证码")
                        return@launch
                    }

                    form.password.length < 6 -> {
                        showToast("密码长度至少 6 位")
                        return@launch
                    }

                    form.password != form.confirmPassword -> {
                        showToast("两次输入的密码不一致")
                        return@launch
                    }
                }

                val response = authRepository.resetPhonePassword(
                    phoneNumber = phoneNumber,
                    code = form.code.trim(),
                    password = form.password,
                    confirmPassword = form.confirmPassword,
                    acceptedPolicy = form.acceptedPolicy
                )
                showToast(response.message.ifBlank { "密码重置成功，请重新登录" }, "success")
                _navigation.emit(Routes.Login)
            } catch (exception: Exception) {
                showToast(exception.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * First step of sending an SMS code. It does nothing while the cooldown is still running.
     * Otherwise it fetches a slider captcha challenge and stores it with the trimmed phone and the
     * scene, which verifyCaptchaAndSendCode reads back later. codeSending is true only while the
     * challenge is being requested.
     */
    fun preparePhoneCodeCaptcha(phoneNumber: String, scene: String) {
        viewModelScope.launch {
            try {
                if (_uiState.value.phoneCodeCooldownSeconds > 0) return@launch
                val normalizedPhone = phoneNumber.trim()
                if (!isValidPhoneNumber(normalizedPhone)) {
                    showToast("请输入正确的手机号")
                    return@launch
                }

                _uiState.update { it.copy(codeSending = true) }

                val challenge = authRepository.createSliderCaptchaChallenge()
                _uiState.update {
                    it.copy(
                        captchaChallenge = challenge,
                        captchaScene = scene,
                        captchaPhoneNumber = normalizedPhone,
                        codeSending = false
                    )
                }
            } catch (exception: Exception) {
                _uiState.update { it.copy(codeSending = false) }
                showToast(exception.userMessage())
            }
        }
    }

    /**
     * Must follow preparePhoneCodeCaptcha; with no stored challenge it returns. Challenge, phone
     * and scene are read once at the start. The slider result is exchanged for a token, and that
     * token authorizes sendPhoneCode. Only when both calls succeed does the cooldown start and the
     * challenge close. On failure the challenge stays open and codeSending is cleared.
     */
    fun verifyCaptchaAndSendCode(sliderX: Int, durationMs: Int) {
        viewModelScope.launch {
            val challenge = _uiState.value.captchaChallenge ?: return@launch
            val phoneNumber = _uiState.value.captchaPhoneNumber
            val scene = _uiState.value.captchaScene
            try {
                _uiState.update { it.copy(codeSending = true) }
                val verificationToken = authRepository.verifySliderCaptcha(
                    challengeId = challenge.challengeId,
                    sliderX = sliderX,
                    durationMs = durationMs,
                    phoneNumber = phoneNumber,
                    scene = scene
                )
                authRepository.sendPhoneCode(
                    phoneNumber = phoneNumber,
                    captchaToken = verificationToken,
                    scene = scene
                )
                showToast("验证码已发送", "success")
                startPhoneCodeCooldown()
                _uiState.update {
                    it.copy(
                        captchaChallenge = null,
                        captchaPhoneNumber = "",
                        codeSending = false
                    )
                }
            } catch (exception: Exception) {
                _uiState.update { it.copy(codeSending = false) }
                showToast(exception.userMessage())
            }
        }
    }

    fun refreshCaptchaChallenge() {
        viewModelScope.launch {
            // Only refresh a challenge that is already shown, and not while a code is being sent.
            if (_uiState.value.captchaChallenge == null || _uiState.value.codeSending) return@launch
            try {
                // captchaLoading is cleared on both paths. On failure the previous challenge stays
                // in the state.
                _uiState.update { it.copy(captchaLoading = true) }
                val challenge = authRepository.createSliderCaptchaChallenge()
                _uiState.update {
                    it.copy(
                        captchaChallenge = challenge,
                        captchaLoading = false,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(captchaLoading = false)
                }
                showToast(error.userMessage())
            }
        }
    }

    /**
     * Closes the captcha by clearing the challenge and the phone. captchaScene and codeSending are
     * left as they are.
     */
    fun dismissCaptcha() {
        _uiState.update {
            it.copy(
                captchaChallenge = null,
                captchaPhoneNumber = "",
                captchaLoading = false,
            )
        }
    }

    /**
     * Any running countdown is cancelled first, so two loops never write the value at once. The
     * state shows 60 immediately, drops by one each second down to 1, and becomes 0 after 60
     * seconds. While it is above 0, preparePhoneCodeCaptcha refuses to start.
     */
    private fun startPhoneCodeCooldown() {
        phoneCodeCooldownJob?.cancel()
        phoneCodeCooldownJob = viewModelScope.launch {
            for (second in 60 downTo 1) {
                _uiState.update { it.copy(phoneCodeCooldownSeconds = second) }
                delay(1_000)
            }
            _uiState.update { it.copy(phoneCodeCooldownSeconds = 0) }
        }
    }

    /**
     * Shared final step of every sign-in path. The current chat is restored only when the account
     * has a profile, and any failure there counts as no chat, so the login still completes. With a
     * chat, the start destination becomes Chat and the UI goes to that chat. Otherwise the start
     * destination is Welcome, but the UI is sent to the role list.
     */
    private suspend fun completeLogin(result: LoginResult) {
        refreshFeatureFlags()
        val hasCurrentChat = if (result.hasProfile) {
            runCatching { restoreCurrentChat() }.getOrDefault(false)
        } else {
            false
        }
        if (hasCurrentChat) {
            _uiState.update { it.copy(startDestination = StartDestination.Chat) }
            navigateToCurrentChat()
        } else {
            _uiState.update { it.copy(startDestination = StartDestination.Welcome) }
            _navigation.emit(Routes.RoleList)
        }
    }

    /**
     * Only reports errors; on success nothing in the state changes here.
     */
    fun confirmAge() {
        viewModelScope.launch {
            setLoading(true)
            try {
                authRepository.confirmAge()
            } catch (error: Exception) {
                showToast(error.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Replaces the whole state rather than copying it, so user data, chat, toasts and flags from
     * the signed-in session are all dropped. The reset and the navigation run only after logout
     * returns.
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _uiState.value = AIFriendUiState(isReady = true, startDestination = StartDestination.Login)
            _navigation.emit(Routes.Login)
        }
    }

    fun deleteCurrentAccount() {
        viewModelScope.launch {
            setLoading(true)
            try {
                authRepository.deleteCurrentAccount()
                // Reset to a fresh state that starts at the login screen
                _uiState.update { AIFriendUiState(true, startDestination = StartDestination.Login) }
                _navigation.emit(Routes.Login)
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The order matters here. The toast is set after the state is replaced with a fresh one,
     * because the reset would otherwise wipe it. oldPassword may be null and is passed on as is.
     * Any failure, including one in logout, leaves the state unchanged apart from an error toast.
     */
    fun changePassword(oldPassword: String?, newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            setLoading(true)
            try {
                authRepository.changePassword(oldPassword, newPassword, confirmPassword)
                authRepository.logout()
                _uiState.update { AIFriendUiState(true, startDestination = StartDestination.Login) }
                _navigation.emit(Routes.Login)
                showToast("密码已修改，请重新登录", "success")
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Replaces images with the server list. On failure the previous list stays.
     */
    fun loadImages() {
        viewModelScope.launch {
            setLoading(true)
            try {
                _uiState.update { it.copy(images = onboardingRepository.getImages()) }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Only records whether the onboarding flow adds another friend. There is no navigation or
     * loading here.
     */
    fun beginOnboardingFlow(createNew: Boolean) {
        _uiState.update {
            it.copy(isAddFriendFlow = createNew)
        }
    }

    /**
     * Reuses images that are already loaded and fetches them only when the list is empty.
     * selectedImage is null when no image has the given roleId. Personalities are fetched while
     * the new state is being built, so a failure in either fetch leaves images, selection and
     * personalities unchanged.
     */
    fun loadPersonalities(roleId: Long) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val candidates = uiState.value.images.ifEmpty { onboardingRepository.getImages() }
                val matched = candidates.firstOrNull { it.id == roleId }
                _uiState.update {
                    it.copy(
                        images = candidates,
                        selectedImage = matched,
                        personalities = onboardingRepository.getPersonalities(roleId),
                    )
                }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The selection is stored right away, and navigation is launched in a coroutine because emit
     * suspends. The naming route carries the role id, the personality id and the personality name.
     */
    fun selectPersonality(roleId: Long, personality: ImagePersonalityItem) {
        _uiState.update { it.copy(selectedPersonality = personality) }
        viewModelScope.launch {
            _navigation.emit(Routes.naming(roleId, personality.id, personality.name))
        }
    }

    fun saveProfile(
        imageId: Long,
        personalityId: Long,
        personalityName: String,
        displayName: String,
    ) {
        viewModelScope.launch {
            // Delegates to the top-level saveProfile with this view model. The argument order
            // differs: displayName comes before the ids.
            saveProfile(this@AIFriendViewModel, displayName, imageId, personalityId, personalityName)
        }
    }

    fun loadCurrentChat() {
        viewModelScope.launch {
            // Does nothing when a session is already loaded. Whether a chat was found is ignored.
            if (uiState.value.currentSession != null) return@launch
            setLoading(true)
            try {
                restoreCurrentChat()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun sendChatMessage(content: String) {
        sendChatMessage(
            rawContent = content,
            messageType = "text",
        )
    }

    /**
     * 以 voice 类型发送已识别的文本及其录音文件。
     */
    private fun sendVoiceChatMessage(content: String, audioFile: File, durationMs: Long) {
        sendChatMessage(
            rawContent = content,
            messageType = "voice",
            audioFile = audioFile,
            durationMs = durationMs,
        )
    }

    /** 发送用户消息；无会话、未确认隐私或内容为空时只删除录音文件。 */
    private fun sendChatMessage(
        rawContent: String,
        messageType: String,
        audioFile: File? = null,
        durationMs: Long = 0L,
    ) {
        // The session is captured now, so the stream keeps the session that was current at the
        // call even if another one is opened before it finishes.
        val session = uiState.value.currentSession
        if (session == null) {
            audioFile?.delete()
            return
        }
        if (!uiState.value.aiChatPrivacyConfirmed) {
            audioFile?.delete()
            return
        }
        // Content is trimmed before both the blank check and the send, so "  hi " is sent as "hi".
        val safeContent = rawContent.trim()
        if (safeContent.isBlank()) {
            audioFile?.delete()
            return
        }
        sendMessageJob = viewModelScope.launch {
            streamChatMessage(session, safeContent, messageType, audioFile, durationMs)
        }
    }

    fun startVoiceInput(sendAsVoiceMessage: Boolean) {
        val snapshot = _uiState.value
        // Refuses while privacy is unconfirmed, or while a recording, transcription or send is
        // already in progress.
        if (!snapshot.aiChatPrivacyConfirmed || snapshot.voiceRecording || snapshot.transcribingVoice || snapshot.sendingMessage) {
            return
        }
        voiceCaptureMode = if (sendAsVoiceMessage) VoiceCaptureMode.Message else VoiceCaptureMode.Draft
        // voiceRecording is set before the recorder starts on the IO dispatcher, so a second quick
        // press is already rejected. If starting fails, the flag is cleared and the error is
        // shown.
        _uiState.update { it.copy(voiceRecording = true) }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    startVoiceRecording()
                }
            } catch (e: Exception) {
                showToast(e.userMessage())
                _uiState.update { it.copy(voiceRecording = false) }
            }
        }
    }

    /**
     * Acts only while recording. The flags switch to transcribing before the recorder stops, and
     * the finally clears transcribingVoice on every path, including the early returns.
     */
    fun finishVoiceInput() {
        if (!_uiState.value.voiceRecording) return
        viewModelScope.launch {
            // Declared outside the try so the catch can delete the file when transcription or
            // sending throws after the recording was stopped.
            var recordResult: VoiceRecordResult? = null
            _uiState.update { it.copy(voiceRecording = false, transcribingVoice = true) }
            try {
                val result = withContext(Dispatchers.IO) {
                    stopVoiceRecording(this@AIFriendViewModel)
                }
                recordResult = result
                // Recordings shorter than MinVoiceDurationMs are discarded
                if (result.durationMs < MinVoiceDurationMs) {
                    // For example, a 450 ms recording is deleted here with a too-short toast,
                    // while a 600 ms one is kept and transcribed.
                    result.file.delete()
                    showToast("说话时间太短")
                    return@launch
                }
                val text = chatRepository.transcribeVoice(result.file)
                // An empty transcript also deletes the recording, so no file is left behind.
                if (text.isBlank()) {
                    result.file.delete()
                    showToast("没有识别到语音内容")
                    return@launch
                }
                when (voiceCaptureMode) {
                    VoiceCaptureMode.Draft -> {
                        result.file.delete()
                        _uiState.update { it.copy(voiceTranscriptDraft = text) }
                    }
                    // The file is handed on here, not deleted. sendChatMessage deletes it itself
                    // when it cannot send.
                    VoiceCaptureMode.Message -> sendVoiceChatMessage(text, result.file, result.durationMs)
                }
            } catch (e: Exception) {
                recordResult?.file?.delete()
                showToast(e.userMessage())
            } finally {
                _uiState.update { it.copy(transcribingVoice = false) }
            }
        }
    }

    fun cancelVoiceInput() {
        if (!_uiState.value.voiceRecording) return
        // The flags are cleared only after the recorder has been cancelled on the IO dispatcher.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                cancelVoiceInputAction(this@AIFriendViewModel)
            }
            _uiState.update { it.copy(voiceRecording = false, transcribingVoice = false) }
        }
    }

    fun stopMessageSending() {
        // Stops speech synthesis and cancels the running send. Then it empties both sets of
        // assistant message ids marked as playing or generating voice.
        chatRepository.stopCurrentSynthesis()
        sendMessageJob?.cancel()
        sendMessageJob = null
        _uiState.update {
            it.copy(
                assistantVoicePlayingMessageIds = emptySet(),
                assistantVoiceGeneratingMessageIds = emptySet()
            )
        }
    }

    fun onVoicePermissionDenied() {
        showToast("需要麦克风权限才能使用按住说话")
    }

    fun clearVoiceTranscriptDraft() {
        _uiState.update { it.copy(voiceTranscriptDraft = "") }
    }

    fun loadSessions() {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Replaces sessions on success. On failure the old list is kept.
                _uiState.update { it.copy(sessions = chatRepository.getSessions().items) }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun openSession(item: ChatSessionListItem) {
        // The session is stored as the last session first. Old messages are then cleared so the
        // previous chat is not shown under the new one, and after that the first page is loaded,
        // the chat is set and the UI navigates to it. If the message fetch fails, the last session
        // has already been stored, but the current chat is unchanged apart from the now empty
        // message list.
        viewModelScope.launch {
            setLoading(true)
            try {
                sessionStore.setLastSession(lastSessionFrom(item.profile, item.session))
                _uiState.update { it.copy(messages = emptyList()) }
                // First page of the session's messages, 20 at a time
                val page = chatRepository.getMessages(item.session.sessionId, 20)
                setCurrentChat(item.profile, item.session, page.items)
                _navigation.emit(
                    Routes.chat(
                        roleId = item.profile.imageId,
                        personalityId = item.profile.personalityId,
                        personalityName = item.profile.personality?.name.orEmpty(),
                        displayName = item.profile.displayName
                    )
                )
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Deletes the session on the server, then its local voice messages, then reloads the list. If
     * the deleted session was the current or last one, the app moves to the server's suggested
     * next session, or else the first one in the new list. If there is none, it clears the chat
     * and goes to the role list. Deleting any other session only refreshes the list.
     */
    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val result = chatRepository.deleteSession(sessionId)

                voiceMessageStore.deleteSession(sessionId)

                val sessions = chatRepository.getSessions().items

                // Only switch away when the deleted session is the one currently shown or remembered.
                val wasOpen = uiState.value.currentSession?.sessionId == sessionId ||
                    uiState.value.lastSession?.sessionId == sessionId

                _uiState.update { it.copy(sessions = sessions) }

                if (wasOpen) {
                    // For example, when result.next is null and the refreshed list holds sessions
                    // A and B, A is opened.
                    val next = result.next ?: sessions.firstOrNull()
                    if (next != null) {
                        openSessionAfterDelete(next)
                    } else {
                        sessionStore.clearLastSession()
                        _uiState.update {
                            it.copy(
                                currentSession = null,
                                currentProfile = null,
                                messages = emptyList(),
                                sendingMessage = false
                            )
                        }
                        _navigation.emit(Routes.RoleList)
                    }
                }
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Works like openSession but has no loading flag or error handling of its own. Its exceptions
     * reach the catch in deleteSession, which is why they are declared.
     */
    @Throws(ApiException::class, IOException::class)
    private suspend fun openSessionAfterDelete(item: ChatSessionListItem) {
        sessionStore.setLastSession(lastSessionFrom(item.profile, item.session))
        _uiState.update {
            it.copy(
                messages = emptyList(),
                sendingMessage = false
            )
        }
        setCurrentChat(
            profile = item.profile,
            session = item.session,
            messages = chatRepository.getMessages(item.session.sessionId, 20).items
        )
        _navigation.emit(
            Routes.chat(
                roleId = item.profile.imageId,
                personalityId = item.profile.personalityId,
                personalityName = item.profile.personality?.name.orEmpty(),
                displayName = item.profile.displayName
            )
        )
    }

    fun loadFeedbackTickets(type: String) {
        viewModelScope.launch {
            // feedbackMessageType is set before the load, so the state shows which type is
            // loading. On failure the toast uses the exception message, or a fixed text when that
            // message is null.
            _uiState.update { it.copy(feedbackLoading = true, feedbackMessageType = type) }
            try {
                val tickets = feedbackRepository.getTickets(type)
                _uiState.update { it.copy(feedbackLoading = false, feedbackTickets = tickets) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(feedbackLoading = false, toast = ToastState(e.message ?: "消息加载失败"))
                }
            }
        }
    }

    fun submitUserFeedback(
        content: String,
        imageUris: List<Uri>,
        onSuccess: () -> Unit
    ) {
        // Blank text is rejected before any coroutine starts. onSuccess runs only after the
        // submission succeeds, in viewModelScope on the main dispatcher.
        val text = content.trim()
        if (text.isBlank()) {
            showToast("请填写问题描述")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(feedbackSubmitting = true) }
            try {
                feedbackRepository.submitFeedback(text, imageUris)
                showToast("反馈已提交", "success")
                onSuccess()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                _uiState.update { it.copy(feedbackSubmitting = false) }
            }
        }
    }

    fun submitReport(
        reasons: Set<String>,
        content: String,
        imageUris: List<Uri>,
        onSuccess: () -> Unit
    ) {
        // At least one reason is required. Content may be empty and is passed untrimmed.
        // feedbackSubmitting is shared with submitUserFeedback.
        if (reasons.isEmpty()) {
            showToast("请选择举报原因")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(feedbackSubmitting = true) }
            try {
                feedbackRepository.submitReport(reasons, content, imageUris)
                showToast("举报已提交", "success")
                onSuccess()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                _uiState.update { it.copy(feedbackSubmitting = false) }
            }
        }
    }

    fun resetCurrentChat() {
        // The session is read at the time of the call. Messages are cleared only after the server
        // reset succeeds.
        val current = uiState.value.currentSession ?: return
        viewModelScope.launch {
            setLoading(true)
            try {
                chatRepository.reset(current.sessionId)
                _uiState.update {
                    it.copy(
                        messages = emptyList()
                    )
                }
                showToast("已重置聊天", "success")
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                setLoading(false)
            }
        }
    }

    fun confirmAiChatPrivacyNotice() {
        viewModelScope.launch {
            try {
                val user = authRepository.confirmAiChatPrivacy()
                // aiChatPrivacyConfirmed is taken from the returned user rather than set to true.
                // Sending and voice input therefore unlock only if the server confirms it.
                _uiState.update { it.copy(user = user, aiChatPrivacyConfirmed = user.aiChatPrivacyConfirmed) }
            } catch (e: Exception) {
                showToast(e.userMessage())
            }
        }
    }

    /**
     * Asks the server for the current chat, passing 20 as openSession does for its messages. If
     * both profile and session are present, the last session is stored, the chat is set and true
     * is returned. Otherwise the stored last session is cleared and false is returned. Request
     * errors are thrown to the caller.
     */
    private suspend fun restoreCurrentChat(): Boolean {
        val results = chatRepository.getCurrent(20)
        val profile = results.profile
        val session = results.session
        return if (profile != null && session != null) {
            sessionStore.setLastSession(lastSessionFrom(profile, session))
            setCurrentChat(profile, session, results.messages.items)
            true
        } else {
            sessionStore.clearLastSession()
            false
        }
    }

    /**
     * currentSession is built with lastSessionFrom, giving it the same shape as lastSession, so
     * navigateToCurrentChat can read either. selectedImage follows the profile's image.
     */
    internal fun setCurrentChat(profile: ChatProfile, session: ChatSession, messages: List<ChatTurn>) {
        _uiState.update {
            it.copy(
                selectedImage = profile.image,
                currentProfile = profile,
                currentSession = lastSessionFrom(profile, session),
                messages = messages
            )
        }
    }

    private suspend fun navigateToCurrentChat() {
        // Prefers the current session and falls back to the stored last one. With neither, nothing
        // is emitted.
        val current = uiState.value.currentSession ?: uiState.value.lastSession ?: return
        _navigation.emit(
            Routes.chat(
                current.imageId,
                current.personalityId,
                current.personalityName,
                current.displayName
            )
        )
    }

    /**
     * One flag shared by most actions. It is a boolean, not a count, so when two actions overlap,
     * the first one to finish clears it.
     */
    internal fun setLoading(loading: Boolean) {
        _uiState.update { it.copy(loading = loading) }
    }

    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // Accepts exactly 11 digits that start with 1 followed by a digit from 3 to 9. For
        // example, "13800000000" passes, while "12800000000" and "1380000000" fail. Callers trim
        // first, since surrounding spaces would fail the match.
        return phoneNumber.matches(Regex("^1[3-9]\\d{9}$"))
    }

    internal fun showToast(message: String, type: String = "error") {
        // Replaces any toast still shown. The type defaults to "error"; callers pass "success" for
        // confirmations.
        _uiState.update { it.copy(toast = ToastState(message, type)) }
    }

    fun showInsufficientCreditsDialog() {
        _uiState.update { it.copy(showInsufficientCreditsDialog = true) }
    }

    fun dismissInsufficientCreditsDialog() {
        _uiState.update { it.copy(showInsufficientCreditsDialog = false) }
    }

    // ---- Hardware Device Management ----

    fun loadHardwareDevices() {
        // hardwareLoading covers the request. On failure the old device list is kept.
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareLoading = true) }
            try {
                val devices = hardwareRepository.getDevices()
                _uiState.update { it.copy(hardwareDevices = devices, hardwareLoading = false) }
            } catch (error: Exception) {
                _uiState.update { it.copy(hardwareLoading = false, toast = ToastState(error.message ?: "设备列表加载失败")) }
            }
        }
    }

    fun bindHardwareDevice(
        deviceCode: String,
        displayName: String?,
        onSuccess: (() -> Unit)? = null,
    ) {
        // The code is trimmed and must not be blank, while displayName is passed as given. After
        // binding, the device list is fetched again so the state matches the server. onSuccess
        // runs only after that state update. A failing refetch is reported as a bind failure even
        // though the bind call returned.
        val normalizedCode = deviceCode.trim()
        if (normalizedCode.isBlank()) {
            _uiState.update { it.copy(toast = ToastState("设备编码不能为空")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareBindingSaving = true) }
            try {
                hardwareRepository.bindDevice(normalizedCode, displayName)
                val devices = hardwareRepository.getDevices()
                _uiState.update {
                    it.copy(
                        hardwareDevices = devices,
                        hardwareBindingSaving = false,
                        toast = ToastState("设备绑定成功", "success"),
                    )
                }
                onSuccess?.invoke()
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        hardwareBindingSaving = false,
                        toast = ToastState(throwable.message ?: "设备绑定失败"),
                    )
                }
            }
        }
    }

    fun unbindHardwareDevice(deviceId: Long) {
        viewModelScope.launch {
            // hardwareDeletingDeviceId marks which device is being removed and is cleared on both
            // paths. The list is reloaded after a success.
            _uiState.update { it.copy(hardwareDeletingDeviceId = deviceId) }
            try {
                hardwareRepository.unbindDevice(deviceId)
                val devices = hardwareRepository.getDevices()
                _uiState.update {
                    it.copy(
                        hardwareDevices = devices,
                        hardwareDeletingDeviceId = null,
                        toast = ToastState("设备已删除", "success"),
                    )
                }
            } catch (throwable: Exception) {
                _uiState.update {
                    it.copy(
                        hardwareDeletingDeviceId = null,
                        toast = ToastState(throwable.message ?: "设备删除失败"),
                    )
                }
            }
        }
    }

    fun showHardwareEditUnavailable() {
        showToast("暂不支持编辑设备信息")
    }

    fun connectHardwareDevice(deviceId: Long, onConnected: () -> Unit) {
        // Makes no repository call. It marks the device as connecting for a fixed 700 ms, then
        // clears the mark and calls onConnected.
        viewModelScope.launch {
            _uiState.update { it.copy(hardwareConnectingDeviceId = deviceId) }
            delay(700)
            _uiState.update { it.copy(hardwareConnectingDeviceId = null) }
            onConnected()
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    /**
     * A null or blank message falls back to a generic retry text, so a toast never comes out
     * empty.
     */
    internal fun Throwable.userMessage(): String =
        message?.takeIf(String::isNotBlank) ?: "请求失败，请稍后重试"

    /**
     * True for an ApiException whose code is insufficient_credits or whose status is 402; either
     * one alone is enough. Any other Throwable gives false.
     */
    internal fun Throwable.isInsufficientCredits(): Boolean =
        this is ApiException && (
            code == "insufficient_credits" ||
                statusCode == HTTP_PAYMENT_REQUIRED
            )
}
