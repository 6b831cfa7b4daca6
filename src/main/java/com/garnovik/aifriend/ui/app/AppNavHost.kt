package com.garnovik.aifriend.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.garnovik.aifriend.ui.feature.auth.CaptchaActions
import com.garnovik.aifriend.ui.feature.auth.LoginScreen
import com.garnovik.aifriend.ui.feature.auth.PolicyScreen
import com.garnovik.aifriend.ui.feature.auth.RegisterScreen
import com.garnovik.aifriend.ui.feature.auth.ResetPasswordScreen
import com.garnovik.aifriend.ui.feature.onboarding.NamingScreen
import com.garnovik.aifriend.ui.feature.onboarding.PersonalityScreen
import com.garnovik.aifriend.ui.feature.onboarding.RoleListScreen
import com.garnovik.aifriend.ui.feature.welcome.WelcomeScreen
import com.garnovik.aifriend.ui.state.AIFriendUiState
import com.garnovik.aifriend.ui.state.AIFriendViewModel

@Composable
fun AppNavHost(controller: NavHostController, state: AIFriendUiState, model: AIFriendViewModel) {
    val back: () -> Unit = { controller.popBackStack() }
    val openPolicy: (String) -> Unit = { controller.navigate(Routes.policy(it)) }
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
        composable(Routes.Policy) { entry ->
            PolicyScreen(decodeArg(entry.arguments?.getString("policyType").orEmpty()), onBack = back)
        }
        composable(Routes.RoleList) {
            LaunchedEffect(Unit) { loadImagesOnStart(model) }
            RoleListScreen(state.images, state.loading, onNext = { image -> controller.navigate(Routes.roleDetail(image.id)) })
        }
        composable(Routes.RoleDetail) { entry ->
            val roleId = entry.arguments?.getString("roleId")?.toLongOrNull() ?: 0L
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
}
