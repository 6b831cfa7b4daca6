/*
 * Wraps the authentication and account endpoints of AIFriendApi and keeps SessionStore in step
 * with what each call returns. Password login first fetches a server public key, encrypts the
 * password with it, and sends the ciphertext along with that key's id and algorithm. For the phone
 * flows, the token returned by verifySliderCaptcha is what sendPhoneCode takes, and the code that
 * is sent is then used for login, registration or password reset. Login, registration and refresh
 * store the returned LoginResult, the user-info calls store the returned UserInfo, and logout and
 * account deletion clear the store. Every network call goes through apiCall with the shared Json
 * instance.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.AccountDeleteResult
import com.garnovik.aifriend.data.model.ChangePasswordRequest
import com.garnovik.aifriend.data.model.ChangePasswordResult
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.PasswordLoginRequest
import com.garnovik.aifriend.data.model.PhoneCodeLoginRequest
import com.garnovik.aifriend.data.model.PhoneRegisterRequest
import com.garnovik.aifriend.data.model.PhoneResetPasswordRequest
import com.garnovik.aifriend.data.model.PhoneResetPasswordResult
import com.garnovik.aifriend.data.model.PublicEntryResult
import com.garnovik.aifriend.data.model.RefreshTokenRequest
import com.garnovik.aifriend.data.model.SendPhoneCodeRequest
import com.garnovik.aifriend.data.model.SendPhoneCodeResult
import com.garnovik.aifriend.data.model.SliderCaptchaChallengeResult
import com.garnovik.aifriend.data.model.SliderCaptchaVerifyRequest
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.lastSessionFrom
import com.garnovik.aifriend.util.PasswordCrypto
import kotlinx.serialization.json.Json

class AuthRepository(
    private val api: AIFriendApi,
    private val sessionStore: SessionStore,
    private val json: Json,
) {
    suspend fun getPublicEntry(): PublicEntryResult = apiCall(json) { api.getPublicEntry() }

    /**
     * Makes two round trips, and a fresh key is fetched for every login. If fetching the key or
     * encrypting the password throws, no login request is sent and the stored session stays
     * unchanged.
     */
    suspend fun passwordLogin(phoneNumber: String, password: String, acceptedPolicy: Boolean): LoginResult {
        val publicKey = apiCall(json, "获取登录密钥失败") { api.getPasswordLoginPublicKey() }
        val encryptedPassword = PasswordCrypto.encryptPasswordWithPublicKey(
            password = password,
            publicKeyPem = publicKey.publicKeyPem,
            algorithm = publicKey.algorithm,
        )
        val result = apiCall(json, "登录失败，请检查账号密码") {
            // keyId tells the server which key pair to decrypt with.
            api.passwordLogin(
                PasswordLoginRequest(
                    phoneNumber = phoneNumber,
                    encryptedPassword = encryptedPassword,
                    keyId = publicKey.keyId,
                    algorithm = publicKey.algorithm,
                    acceptedPolicy = acceptedPolicy,
                ),
            )
        }
        // Runs only after apiCall returns, so a failed login never overwrites the stored session.
        persistLogin(result)
        return result
    }

    suspend fun createSliderCaptchaChallenge(): SliderCaptchaChallengeResult =
        apiCall(json, "获取人机验证失败") { api.createSliderCaptchaChallenge() }

    /**
     * Only the captchaToken is returned to the caller, for passing on to sendPhoneCode. The rest
     * of the verify result is dropped.
     */
    suspend fun verifySliderCaptcha(
        challengeId: String,
        sliderX: Int,
        durationMs: Int,
        phoneNumber: String,
        scene: String,
    ): String {
        val result = apiCall(json, "人机验证失败") {
            api.verifySliderCaptcha(
                SliderCaptchaVerifyRequest(
                    challengeId = challengeId,
                    sliderX = sliderX,
                    durationMs = durationMs,
                    phoneNumber = phoneNumber,
                    scene = scene,
                ),
            )
        }
        return result.captchaToken
    }

    suspend fun sendPhoneCode(phoneNumber: String, captchaToken: String, scene: String): SendPhoneCodeResult =
        apiCall(json, "验证码发送失败") {
            api.sendPhoneCode(
                SendPhoneCodeRequest(
                    phoneNumber = phoneNumber,
                    captchaToken = captchaToken,
                    scene = scene,
                ),
            )
        }

    /**
     * Like passwordLogin, stores the result only when the request succeeds.
     */
    suspend fun phoneCodeLogin(phoneNumber: String, code: String, acceptedPolicy: Boolean): LoginResult {
        val result = apiCall(json, "登录失败，请检查手机号和验证码") {
            api.phoneCodeLogin(
                PhoneCodeLoginRequest(
                    phoneNumber = phoneNumber,
                    code = code,
                    acceptedPolicy = acceptedPolicy,
                ),
            )
        }
        persistLogin(result)
        return result
    }

    /**
     * Password and confirmPassword are sent as given, and nothing here checks that they match. A
     * successful registration logs the user in straight away through persistLogin.
     */
    suspend fun registerPhone(
        phoneNumber: String,
        code: String,
        nickname: String,
        gender: String,
        password: String,
        confirmPassword: String,
        acceptedPolicy: Boolean,
    ): LoginResult {
        val result = apiCall(json, "注册失败，请稍后重试") {
            api.phoneRegister(
                PhoneRegisterRequest(
                    phoneNumber = phoneNumber,
                    code = code,
                    password = password,
                    confirmPassword = confirmPassword,
                    nickname = nickname,
                    gender = gender,
                    acceptedPolicy = acceptedPolicy,
                ),
            )
        }
        persistLogin(result)
        return result
    }

    /**
     * Unlike registration, a reset stores nothing, so the local session is left as it was.
     */
    suspend fun resetPhonePassword(
        phoneNumber: String,
        code: String,
        password: String,
        confirmPassword: String,
        acceptedPolicy: Boolean,
    ): PhoneResetPasswordResult =
        apiCall(json, "重置密码失败，请稍后重试") {
            api.phoneResetPassword(
                PhoneResetPasswordRequest(
                    phoneNumber = phoneNumber,
                    code = code,
                    password = password,
                    confirmPassword = confirmPassword,
                    acceptedPolicy = acceptedPolicy,
                ),
            )
        }

    /**
     * This is the single write shared by the three login paths. refreshSession calls
     * setLoginSession directly.
     */
    private suspend fun persistLogin(result: LoginResult) {
        sessionStore.setLoginSession(result)
    }

    /**
     * A blank token fails locally: the whole store is cleared and a 401 ApiException with code
     * invalid_refresh_token is thrown, with no network call. If the server refresh fails, this
     * method does not clear the store.
     */
    suspend fun refreshSession(): LoginResult {
        val refreshToken = sessionStore.currentRefreshToken()
        if (refreshToken.isBlank()) {
            sessionStore.clear()
            throw ApiException("登录会话失效", 401, "invalid_refresh_token")
        }
        val result = apiCall(json, "登录会话失效") { api.refreshToken(RefreshTokenRequest(refreshToken)) }
        // The refreshed LoginResult replaces the stored login session in the same way a fresh
        // login does.
        sessionStore.setLoginSession(result)
        return result
    }

    /**
     * Whatever the server returns overwrites the cached user.
     */
    suspend fun refreshMe(): UserInfo {
        val me = apiCall(json) { api.getMe() }
        sessionStore.setUser(me)
        return me
    }

    suspend fun confirmAge(): UserInfo {
        val me = apiCall(json, "确认失败，请重试") { api.confirmAge() }
        sessionStore.setUser(me)
        return me
    }

    /**
     * The user is stored first. The privacy flag is then keyed by the id the server returned, not
     * by any id cached earlier.
     */
    suspend fun confirmAiChatPrivacy(): UserInfo {
        val me = apiCall(json, "确认失败，请重试") { api.confirmAiChatPrivacy() }
        sessionStore.setUser(me)
        sessionStore.setAiChatPrivacyConfirmed(me.id)
        return me
    }

    suspend fun restoreCurrentSessionIfAny(chatRepository: ChatRepository): Boolean {
        // A failed getCurrent goes to the caller and leaves the stored last session as it was;
        // only an answer without a current session clears it.
        val current = chatRepository.getCurrent(1)
        val profile = current.profile
        val session = current.session
        // Both values must be present. For example, a profile with a null session still clears the
        // last session and returns false.
        return if (profile != null && session != null) {
            sessionStore.setLastSession(lastSessionFrom(profile, session))
            true
        } else {
            sessionStore.clearLastSession()
            false
        }
    }

    /**
     * Logout only clears local state and makes no server call.
     */
    suspend fun logout() {
        sessionStore.clear()
    }

    /**
     * clear runs inside also, so it happens only after the delete succeeds. A failed delete throws
     * and keeps the session.
     */
    suspend fun deleteCurrentAccount(): AccountDeleteResult =
        apiCall(json, "注销账号失败，请稍后重试") { api.deleteCurrentAccount() }.also {
            sessionStore.clear()
        }

    suspend fun changePassword(
        oldPassword: String?,
        newPassword: String,
        confirmPassword: String,
    ): ChangePasswordResult =
        apiCall(json, "密码修改失败，请稍后重试") {
            api.changePassword(
                ChangePasswordRequest(
                    oldPassword = oldPassword?.takeIf { it.isNotBlank() },
                    newPassword = newPassword,
                    confirmPassword = confirmPassword,
                ),
            )
        }
}
