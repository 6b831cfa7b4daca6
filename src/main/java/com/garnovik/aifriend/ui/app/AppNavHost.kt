/*
 * Maps the app's routes to their screens and wires each screen's callbacks to the shared
 * AIFriendViewModel and the NavHostController. Every screen reads the single AIFriendUiState
 * passed in and changes it only through model methods. Where a model call ends in navigation, the
 * navigation is handed to it as a callback, for example back for binding or feedback and a
 * navigate lambda for connecting a device. Route arguments come from the back-stack entry as
 * strings: ids are converted with toLongOrNull and fall back to 0, and text is passed through
 * decodeArg. Callback objects are built inside remember(model), so they keep their identity across
 * recompositions while the model stays the same.
 */
package com.garnovik.aifriend.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.garnovik.aifriend.ui.component.InsufficientCreditsDialog
import com.garnovik.aifriend.ui.feature.auth.CaptchaActions
import com.garnovik.aifriend.ui.feature.chat.AiChatPrivacyNotice
import com.garnovik.aifriend.ui.feature.chat.ChatActions
import com.garnovik.aifriend.ui.feature.chat.ChatScreen
import com.garnovik.aifriend.ui.feature.auth.LoginScreen
import com.garnovik.aifriend.ui.feature.auth.PolicyScreen
import com.garnovik.aifriend.ui.feature.auth.RegisterScreen
import com.garnovik.aifriend.ui.feature.auth.ResetPasswordScreen
import com.garnovik.aifriend.ui.feature.hardware.BleTestDeviceSelectScreen
import com.garnovik.aifriend.ui.feature.hardware.DingfuBleTestScreen
import com.garnovik.aifriend.ui.feature.hardware.HardwareAddScreen
import com.garnovik.aifriend.ui.feature.hardware.HardwareDevicesScreen
import com.garnovik.aifriend.ui.feature.hardware.HardwareScannerScreen
import com.garnovik.aifriend.ui.feature.hardware.HardwareTransitionScreen
import com.garnovik.aifriend.ui.feature.hardware.HardwareVoiceCallScreen
import com.garnovik.aifriend.ui.feature.hardware.LagunaBleTestScreen
import com.garnovik.aifriend.ui.feature.onboarding.NamingScreen
import com.garnovik.aifriend.ui.feature.onboarding.PersonalityScreen
import com.garnovik.aifriend.ui.feature.onboarding.RoleListScreen
import com.garnovik.aifriend.ui.feature.sessions.SessionListScreen
import com.garnovik.aifriend.ui.feature.settings.DownloadScreen
import com.garnovik.aifriend.ui.feature.settings.MessagesScreen
import com.garnovik.aifriend.ui.feature.settings.ReportScreen
import com.garnovik.aifriend.ui.feature.settings.SettingsActions
import com.garnovik.aifriend.ui.feature.settings.SettingsScreen
import com.garnovik.aifriend.ui.feature.settings.UserFeedbackScreen
import com.garnovik.aifriend.ui.feature.voice.VoiceCallScreen
import com.garnovik.aifriend.ui.feature.welcome.WelcomeScreen
import com.garnovik.aifriend.ui.state.AIFriendUiState
import com.garnovik.aifriend.ui.state.AIFriendViewModel

@Composable
fun AppNavHost(controller: NavHostController, state: AIFriendUiState, model: AIFriendViewModel) {
    // Pops one entry; the Boolean result of popBackStack is ignored.
    val back: () -> Unit = { controller.popBackStack() }
    val openPolicy: (String) -> Unit = { controller.navigate(Routes.policy(it)) }
    // The app always opens on Welcome, and Enter leads to RoleList rather than Login.
    NavHost(controller, startDestination = Routes.Welcome) {
        composable(Routes.Welcome) {
            WelcomeScreen(onEnter = { controller.navigate(Routes.RoleList) })
        }
        composable(Routes.Login) {
            LoginScreen(
                state = state,
                onLoginWithPassword = remember(model) { LoginWithPasswordReference(model) },
                onLoginWithCode = remember(model) { LoginWithCodeReference(model) },
                captcha = remember(model) {
                    // Each auth flow passes its own purpose string to preparePhoneCodeCaptcha:
                    // "login" here, "register" and "reset_password" below.
                    CaptchaActions(
                        onRequestCode = { phone -> model.preparePhoneCodeCaptcha(phone, "login") },
                        onVerify = VerifyCaptchaReference(model),
                        onRefresh = RefreshCaptchaReference(model),
                        onDismiss = DismissCaptchaReference(model),
                    )
                },
                onRegister = { controller.navigate(Routes.Register) },
                onResetPassword = { controller.navigate(Routes.ResetPassword) },
                onOpenPolicy = openPolicy,
            )
        }
        composable(Routes.Register) {
            RegisterScreen(
                state = state,
                onRegister = remember(model) { RegisterRef(model) },
                captcha = remember(model) {
                    CaptchaActions(
                        onRequestCode = { phone -> model.preparePhoneCodeCaptcha(phone, "register") },
                        onVerify = RegisterVerifyCaptchaRef(model),
                        onRefresh = RegisterRefreshCaptchaChallengeRef(model),
                        onDismiss = RegisterDismissCaptchaRef(model),
                    )
                },
                onBack = back,
                onOpenPolicy = openPolicy,
            )
        }
        composable(Routes.ResetPassword) {
            ResetPasswordScreen(
                state = state,
                onReset = remember(model) { ResetPasswordRef(model) },
                captcha = remember(model) {
                    CaptchaActions(
                        onRequestCode = { phone -> model.preparePhoneCodeCaptcha(phone, "reset_password") },
                        onVerify = VerifyCaptchaAndSendCodeRef(model),
                        onRefresh = RefreshCaptchaChallengeRef(model),
                        onDismiss = DismissCaptchaRef(model),
                    )
                },
                onBack = back,
                onOpenPolicy = openPolicy,
            )
        }
        // A missing policyType becomes an empty string before decoding.
        composable(Routes.Policy) { entry ->
            PolicyScreen(decodeArg(entry.arguments?.getString("policyType").orEmpty()), onBack = back)
        }
        composable(Routes.Chat) { entry ->
            val displayName = decodeArg(entry.arguments?.getString("displayName").orEmpty())
            val refreshWallet = remember(model) { RefreshWalletLambda(model) }
            // Runs once each time this destination enters composition, not on every recomposition.
            // It loads the chat and sessions first, then refreshes the wallet.
            LaunchedEffect(Unit) {
                loadChatAndSessions(model)
                refreshWallet()
            }
            // Uses plain remember, so it starts as false each time the Chat destination is
            // composed anew, and the notice can reappear.
            val privacyNoticeDismissed = remember { mutableStateOf(false) }
            val sendChatMessage = remember(model) { SendChatMessageReference(model) }
            ChatScreen(
                state = state,
                displayName = displayName,
                actions = remember(model) {
                    // onSend reads model.uiState.value rather than the state parameter. These
                    // actions are remembered once, so a captured state would stay at its first
                    // value.
                    ChatActions(
                        // Sending waits for the privacy notice: while it is not accepted the notice shows again.
                        onSend = { text ->
                            if (model.uiState.value.aiChatPrivacyConfirmed) sendChatMessage(text) else privacyNoticeDismissed.value = false
                        },
                        onStop = StopMessageSendingReference(model),
                        onVoiceStart = StartVoiceInputReference(model),
                        onVoiceEnd = FinishVoiceInputReference(model),
                        onVoiceCancel = CancelVoiceInputReference(model),
                        onVoicePermissionDenied = OnVoicePermissionDeniedReference(model),
                        onClearVoiceTranscriptDraft = ClearVoiceTranscriptDraftReference(model),
                        onResetChat = ResetCurrentChatReference(model),
                        onLoadSessions = LoadSessionsReference(model),
                        onOpenSession = OpenSessionReference(model),
                        onDeleteSession = DeleteSessionReference(model),
                        onAddFriend = {
                            model.beginOnboardingFlow(true)
                            controller.navigate(Routes.RoleList)
                        },
                        onLoadHardwareDevices = LoadHardwareDevicesReference(model),
                        onOpenDevice = { device ->
                            model.connectHardwareDevice(device.deviceId) {
                                // Navigation happens only when the model invokes this callback, so
                                // a failed connection leaves the user on the chat screen.
                                controller.navigate(Routes.hardwareTransition(device.deviceId, device.name))
                            }
                        },
                        onVoiceCall = { controller.navigate(Routes.VoiceCall) },
                        onSettings = { controller.navigate(Routes.Settings) },
                        onSessionList = { controller.navigate(Routes.SessionList) },
                    )
                },
            )
            // The notice needs all three: privacy not yet confirmed, a logged-in user, and no
            // dismissal since the last attempt to send. Reject only hides it until the next send.
            if (!state.aiChatPrivacyConfirmed && state.user != null && !privacyNoticeDismissed.value) {
                AiChatPrivacyNotice(
                    onReject = { privacyNoticeDismissed.value = true },
                    onAgree = remember(model) { ConfirmAiChatPrivacyNoticeReference(model) },
                    rejectContent = AppNavHostSingletons.rejectButtonText,
                    agreeContent = AppNavHostSingletons.agreeButtonText,
                )
            }
        }
        composable(Routes.SessionList) {
            // The session list reloads every time this destination is entered.
            val loadSessions = remember(model) { LoadSessionsLambda(model) }
            LaunchedEffect(Unit) { loadSessions() }
            SessionListScreen(
                sessions = state.sessions,
                onBack = back,
                onOpen = remember(model) { OpenSessionRef(model) },
                onDelete = remember(model) { DeleteSessionReference(model) },
            )
        }
        composable(Routes.Settings) {
            // Settings refreshes the wallet on entry, as Chat does.
            val refreshWallet = remember(model) { RefreshWalletLambda(model) }
            LaunchedEffect(Unit) { refreshWallet() }
            SettingsScreen(
                state = state,
                actions = remember(model) {
                    SettingsActions(
                        onBack = back,
                        onOpen = { route -> controller.navigate(route) },
                        onResetChat = ResetCurrentChatRef(model),
                        onChangePassword = ChangePasswordRef(model),
                        onDeleteAccount = DeleteCurrentAccountRef(model),
                        onLogout = LogoutRef(model),
                    )
                },
            )
        }
        composable(Routes.Messages) {
            MessagesScreen(
                state = state,
                onLoadAll = remember(model) { LoadFeedbackTicketsAllLambda(model) }::invoke,
                onFilter = remember(model) { LoadFeedbackTicketsRef(model) },
                onBack = back,
            )
        }
        composable(Routes.UserFeedback) {
            // back goes to the model, so the screen is popped only when the model calls it after
            // submitting.
            UserFeedbackScreen(state, onSubmit = { content, images -> model.submitUserFeedback(content, images, back) }, onBack = back)
        }
        composable(Routes.Report) {
            ReportScreen(state, onSubmit = { reasons, content, images -> model.submitReport(reasons, content, images, back) }, onBack = back)
        }
        composable(Routes.Download) {
            DownloadScreen(onBack = back)
        }
        composable(Routes.HardwareDevices) {
            HardwareDevicesScreen(
                state = state,
                onLoad = remember(model) { LoadHardwareDevicesLambda(model) }::invoke,
                onEditDevice = { model.showHardwareEditUnavailable() },
                onOpenDevice = { device ->
                    model.connectHardwareDevice(device.deviceId) {
                        controller.navigate(Routes.hardwareTransition(device.deviceId, device.name))
                    }
                },
                onDeleteDevice = { deviceId -> model.unbindHardwareDevice(deviceId) },
                onAdd = { controller.navigate(Routes.HardwareAdd) },
                onScan = { controller.navigate(Routes.HardwareScanner) },
                onBack = back,
            )
        }
        composable(Routes.HardwareAdd) {
            // Manual adding sends the entered name, while the scanner below binds with a null
            // name. Both pop back through the model.
            HardwareAddScreen(state.hardwareBindingSaving, onBind = { code, name -> model.bindHardwareDevice(code, name, back) }, onBack = back)
        }
        composable(Routes.HardwareScanner) {
            HardwareScannerScreen(state.hardwareBindingSaving, onScanned = { code -> model.bindHardwareDevice(code, null, back) }, onBack = back)
        }
        composable(Routes.HardwareTransition) { entry ->
            val deviceId = entry.arguments?.getString("deviceId")?.toLongOrNull() ?: 0L
            val deviceName = decodeArg(entry.arguments?.getString("deviceName").orEmpty())
            HardwareTransitionScreen(
                videoUrl = state.hardwareDevices.firstOrNull { it.deviceId == deviceId }?.transitionVideoUrl.orEmpty(),
                onComplete = {
                    controller.navigate(Routes.hardwareVoiceCall(deviceId, deviceName)) {
                        // Removes the transition entry itself, so pressing back on the voice call
                        // skips past the transition. For example, the stack Chat, Transition
                        // becomes Chat, VoiceCall.
                        popUpTo(Routes.HardwareTransition) { inclusive = true }
                    }
                },
            )
        }
        composable(Routes.HardwareVoiceCall) { entry ->
            val deviceId = entry.arguments?.getString("deviceId")?.toLongOrNull() ?: 0L
            HardwareVoiceCallScreen(
                token = state.token,
                deviceId = deviceId,
                deviceName = decodeArg(entry.arguments?.getString("deviceName").orEmpty()),
                device = state.hardwareDevices.firstOrNull { it.deviceId == deviceId },
                onBack = back,
                onInsufficientCredits = remember(model) { ShowInsufficientCreditsDialogRef(model) },
            )
        }
        // Test-only path that leads to the raw Dingfu and Laguna BLE screens.
        composable(Routes.BleTestDeviceSelect) {
            BleTestDeviceSelectScreen(
                onBack = back,
                onOpenDingfu = { controller.navigate(Routes.DingfuBleTest) },
                onOpenLaguna = { controller.navigate(Routes.LagunaBleTest) },
            )
        }
        composable(Routes.DingfuBleTest) {
            DingfuBleTestScreen(onBack = back)
        }
        composable(Routes.LagunaBleTest) {
            LagunaBleTestScreen(onBack = back)
        }
        composable(Routes.VoiceCall) {
            // The hero video takes the personality's intro video first, then the image's intro
            // video, and otherwise an empty string.
            val profile = state.currentProfile
            VoiceCallScreen(
                token = state.token,
                session = state.currentSession,
                heroVideoUrl = profile?.personality?.introVideoUrl ?: profile?.image?.introVideoUrl.orEmpty(),
                heroImageUrl = profile?.image?.avatarUrl.orEmpty(),
                onBack = back,
                onLoadCurrentChat = remember(model) { LoadCurrentChatFunction(model) },
                onInsufficientCredits = remember(model) { ShowInsufficientCreditsDialogFunction(model) },
            )
        }
        composable(Routes.RoleList) {
            // Loads the images every time the role list is entered.
            LaunchedEffect(Unit) { loadImagesOnStart(model) }
            RoleListScreen(state.images, state.loading, onNext = { image -> controller.navigate(Routes.roleDetail(image.id)) })
        }
        composable(Routes.RoleDetail) { entry ->
            val roleId = entry.arguments?.getString("roleId")?.toLongOrNull() ?: 0L
            // Keyed on roleId, so the personalities reload when the id changes, not on every
            // recomposition.
            LaunchedEffect(roleId) { loadPersonalities(model, roleId) }
            PersonalityScreen(
                image = state.selectedImage,
                personalities = state.personalities,
                loading = state.loading,
                onBack = back,
                onNext = { personality -> model.selectPersonality(roleId, personality) },
            )
        }
        composable(Routes.Naming) { entry ->
            val roleId = entry.arguments?.getString("roleId")?.toLongOrNull() ?: 0L
            val personalityId = entry.arguments?.getString("personalityId")?.toLongOrNull() ?: 0L
            val personalityName = decodeArg(entry.arguments?.getString("personalityName").orEmpty())
            NamingScreen(
                image = state.selectedImage,
                personality = state.selectedPersonality,
                personalityName = personalityName,
                submitting = state.loading,
                onBack = back,
                onSubmit = { name -> model.saveProfile(roleId, personalityId, personalityName, name) },
            )
        }
    }
    // Checked outside NavHost, so the dialog shows with whichever destination is current whenever
    // the state flag is set.
    if (state.showInsufficientCreditsDialog) {
        InsufficientCreditsDialog(onDismiss = model::dismissInsufficientCreditsDialog)
    }
}
