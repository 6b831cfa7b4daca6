/*
 * Holds one immutable snapshot of everything the UI shows: login and start destination, wallet,
 * feedback tickets, the chat and its voice state, hardware devices, captcha and phone-code
 * sending, plus dialogs and a toast. Each field has a default, so the no-argument instance is not
 * ready, logged out, aimed at Login, with empty lists and nothing selected. As a data class, it
 * changes through copy with altered fields rather than in place. The one derived property,
 * shouldShowAgeConfirm, is recomputed from isLoggedIn and user on every read, so it always agrees
 * with them.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.data.local.VoiceMessageMetadata
import com.garnovik.aifriend.data.model.ChatProfile
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.FeedbackTicketItem
import com.garnovik.aifriend.data.model.HardwareDeviceItem
import com.garnovik.aifriend.data.model.ImageListItem
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import com.garnovik.aifriend.data.model.LastSessionPayload
import com.garnovik.aifriend.data.model.SliderCaptchaChallengeResult
import com.garnovik.aifriend.data.model.StartDestination
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletBalance

/**
 * The Long-keyed voiceMessages map and the two assistant-voice id sets hold each key at most once,
 * so adding an id already present changes nothing. The defaults feedbackMessageType "all",
 * captchaScene "login" and phoneCodeCooldownSeconds 0 are only starting values. With user null,
 * shouldShowAgeConfirm is false even if isLoggedIn is true, because both null-safe checks fail.
 */
data class AIFriendUiState(
    val isReady: Boolean = false,
    val loading: Boolean = false,
    val startDestination: StartDestination = StartDestination.Login,
    val token: String = "",
    val user: UserInfo? = null,
    val isLoggedIn: Boolean = false,
    val wallet: WalletBalance = WalletBalance(),
    val featureFlags: FeatureFlags = FeatureFlags(),
    val walletRefreshing: Boolean = false,
    val feedbackSubmitting: Boolean = false,
    val feedbackLoading: Boolean = false,
    val feedbackMessageType: String = "all",
    val feedbackTickets: List<FeedbackTicketItem> = emptyList(),
    val lastSession: LastSessionPayload? = null,
    val currentProfile: ChatProfile? = null,
    val currentSession: LastSessionPayload? = null,
    val images: List<ImageListItem> = emptyList(),
    val selectedImage: ImageListItem? = null,
    val personalities: List<ImagePersonalityItem> = emptyList(),
    val selectedPersonality: ImagePersonalityItem? = null,
    val isAddFriendFlow: Boolean = false,
    val messages: List<ChatTurn> = emptyList(),
    val assistantDraft: String = "",
    val sendingMessage: Boolean = false,
    val voiceRecording: Boolean = false,
    val transcribingVoice: Boolean = false,
    val voiceTranscriptDraft: String = "",
    val voiceMessages: Map<Long, VoiceMessageMetadata> = emptyMap(),
    val assistantVoiceGeneratingMessageIds: Set<Long> = emptySet(),
    val assistantVoicePlayingMessageIds: Set<Long> = emptySet(),
    val sessions: List<ChatSessionListItem> = emptyList(),
    val hardwareDevices: List<HardwareDeviceItem> = emptyList(),
    val hardwareLoading: Boolean = false,
    val hardwareConnectingDeviceId: Long? = null,
    val hardwareDeletingDeviceId: Long? = null,
    val hardwareBindingSaving: Boolean = false,
    val clearChatHistoryVideoUrl: String = "/videos/clear-chat-history.mp4",
    val captchaChallenge: SliderCaptchaChallengeResult? = null,
    val captchaLoading: Boolean = false,
    val captchaScene: String = "login",
    val captchaPhoneNumber: String = "",
    val codeSending: Boolean = false,
    val phoneCodeCooldownSeconds: Int = 0,
    val aiChatPrivacyConfirmed: Boolean = false,
    val showInsufficientCreditsDialog: Boolean = false,
    val toast: ToastState? = null
) {
    // Only an authorized, logged-in user who has not yet confirmed their age is asked.
    val shouldShowAgeConfirm: Boolean
        get() = isLoggedIn && user?.isAuthorized == true && user?.ageConfirmed == false
}
