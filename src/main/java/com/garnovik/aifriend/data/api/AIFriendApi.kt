/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation: every method
 * is a suspend function that performs one request. Methods that return ApiResponse<T> get the body
 * deserialized by the configured converter, and Retrofit throws HttpException on a non-2xx status.
 * The two @Streaming methods instead return Response<ResponseBody>: the caller must check the
 * status itself, then read and close the raw body. Every path begins with "/", so Retrofit
 * resolves it against the host root of the base URL and drops any path segment the base URL
 * carries.
 */
package com.garnovik.aifriend.data.api

import com.garnovik.aifriend.data.model.AccountDeleteResult
import com.garnovik.aifriend.data.model.ApiResponse
import com.garnovik.aifriend.data.model.BindHardwareDeviceRequest
import com.garnovik.aifriend.data.model.BindHardwareDeviceResult
import com.garnovik.aifriend.data.model.ChangePasswordRequest
import com.garnovik.aifriend.data.model.ChangePasswordResult
import com.garnovik.aifriend.data.model.ChatSessionsResult
import com.garnovik.aifriend.data.model.CompleteUploadRequest
import com.garnovik.aifriend.data.model.CreateFeedbackTicketRequest
import com.garnovik.aifriend.data.model.CreateUploadSessionRequest
import com.garnovik.aifriend.data.model.CurrentChatResult
import com.garnovik.aifriend.data.model.DeleteChatSessionResult
import com.garnovik.aifriend.data.model.FeatureFlagsResult
import com.garnovik.aifriend.data.model.FeedbackTicketListResult
import com.garnovik.aifriend.data.model.FeedbackTicketResult
import com.garnovik.aifriend.data.model.FileCompleteResult
import com.garnovik.aifriend.data.model.FileUploadSessionResult
import com.garnovik.aifriend.data.model.HardwareDeviceListResult
import com.garnovik.aifriend.data.model.ImageListEnvelope
import com.garnovik.aifriend.data.model.ImagePersonalityEnvelope
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.MessagePage
import com.garnovik.aifriend.data.model.PasswordLoginPublicKeyResult
import com.garnovik.aifriend.data.model.PasswordLoginRequest
import com.garnovik.aifriend.data.model.PhoneCodeLoginRequest
import com.garnovik.aifriend.data.model.PhoneRegisterRequest
import com.garnovik.aifriend.data.model.PhoneResetPasswordRequest
import com.garnovik.aifriend.data.model.PhoneResetPasswordResult
import com.garnovik.aifriend.data.model.PublicEntryResult
import com.garnovik.aifriend.data.model.RefreshTokenRequest
import com.garnovik.aifriend.data.model.ResetChatRequest
import com.garnovik.aifriend.data.model.ResetChatResult
import com.garnovik.aifriend.data.model.SaveProfileRequest
import com.garnovik.aifriend.data.model.SaveProfileResult
import com.garnovik.aifriend.data.model.SendMessageRequest
import com.garnovik.aifriend.data.model.SendMessageResult
import com.garnovik.aifriend.data.model.SendPhoneCodeRequest
import com.garnovik.aifriend.data.model.SendPhoneCodeResult
import com.garnovik.aifriend.data.model.SliderCaptchaChallengeResult
import com.garnovik.aifriend.data.model.SliderCaptchaVerifyRequest
import com.garnovik.aifriend.data.model.SliderCaptchaVerifyResult
import com.garnovik.aifriend.data.model.TranscribeResult
import com.garnovik.aifriend.data.model.TtsSynthesizeRequest
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletInfoResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AIFriendApi {
    @GET("/api/public/entry")
    suspend fun getPublicEntry(): ApiResponse<PublicEntryResult>

    @GET("/api/features")
    suspend fun getFeatures(): ApiResponse<FeatureFlagsResult>

    @GET("/api/auth/password/public-key")
    suspend fun getPasswordLoginPublicKey(): ApiResponse<PasswordLoginPublicKeyResult>

    /**
     * Takes no body, so the challenge content comes only from the server's result.
     */
    @POST("/api/auth/captcha/slider/challenge")
    suspend fun createSliderCaptchaChallenge(): ApiResponse<SliderCaptchaChallengeResult>

    @POST("/api/auth/captcha/slider/verify")
    suspend fun verifySliderCaptcha(@Body body: SliderCaptchaVerifyRequest): ApiResponse<SliderCaptchaVerifyResult>

    @POST("/api/auth/phone/code/send")
    suspend fun sendPhoneCode(@Body body: SendPhoneCodeRequest): ApiResponse<SendPhoneCodeResult>

    @POST("/api/auth/phone/code/login")
    suspend fun phoneCodeLogin(@Body body: PhoneCodeLoginRequest): ApiResponse<LoginResult>

    @POST("/api/auth/phone/register")
    suspend fun phoneRegister(@Body body: PhoneRegisterRequest): ApiResponse<LoginResult>

    @POST("/api/auth/phone/password/reset")
    suspend fun phoneResetPassword(@Body body: PhoneResetPasswordRequest): ApiResponse<PhoneResetPasswordResult>

    @POST("/api/auth/password/login")
    suspend fun passwordLogin(@Body body: PasswordLoginRequest): ApiResponse<LoginResult>

    /**
     * Returns a full LoginResult, the same type the login and register calls produce, so callers
     * can handle a refreshed session the same way as a fresh login.
     */
    @POST("/api/auth/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): ApiResponse<LoginResult>

    @GET("/api/auth/me")
    suspend fun getMe(): ApiResponse<UserInfo>

    /**
     * Account deletion, age confirmation and privacy confirmation all send an empty POST and
     * identify the user only through whatever credentials the HTTP client attaches.
     */
    @POST("/api/auth/account/delete")
    suspend fun deleteCurrentAccount(): ApiResponse<AccountDeleteResult>

    @POST("/api/auth/age-confirm")
    suspend fun confirmAge(): ApiResponse<UserInfo>

    @POST("/api/auth/account/password/change")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ApiResponse<ChangePasswordResult>

    @POST("/api/auth/ai-chat-privacy/confirm")
    suspend fun confirmAiChatPrivacy(): ApiResponse<UserInfo>

    /**
     * With the default null, Retrofit omits the type parameter entirely instead of sending an
     * empty value.
     */
    @GET("/api/feedback/tickets")
    suspend fun getFeedbackTickets(@Query("type") type: String? = null): ApiResponse<FeedbackTicketListResult>

    @POST("/api/feedback/tickets")
    suspend fun createFeedbackTicket(@Body body: CreateFeedbackTicketRequest): ApiResponse<FeedbackTicketResult>

    @GET("/api/hardware/devices")
    suspend fun getHardwareDevices(): ApiResponse<HardwareDeviceListResult>

    @POST("/api/hardware/devices/bind")
    suspend fun bindHardwareDevice(@Body body: BindHardwareDeviceRequest): ApiResponse<BindHardwareDeviceResult>

    /**
     * The result is a bare string-to-boolean map rather than a model class, so callers read the
     * flag by key.
     */
    @POST("/api/hardware/devices/{deviceId}/unbind")
    suspend fun unbindHardwareDevice(@Path("deviceId") deviceId: Long): ApiResponse<Map<String, Boolean>>

    @GET("/api/chat/wallet")
    suspend fun getWallet(): ApiResponse<WalletInfoResult>

    @POST("/api/files/upload-session")
    suspend fun createFileUploadSession(@Body body: CreateUploadSessionRequest): ApiResponse<FileUploadSessionResult>

    /**
     * The fileId in the path comes from a session created by createFileUploadSession; this call
     * reports the upload as finished.
     */
    @POST("/api/files/{fileId}/complete")
    suspend fun completeFileUpload(
        @Path("fileId") fileId: Long,
        @Body body: CompleteUploadRequest
    ): ApiResponse<FileCompleteResult>

    @GET("/api/onboarding/images")
    suspend fun getImages(): ApiResponse<ImageListEnvelope>

    /**
     * imageId selects which image's personalities are listed, e.g. 7 gives
     * /api/onboarding/images/7/personalities.
     */
    @GET("/api/onboarding/images/{imageId}/personalities")
    suspend fun getPersonalities(@Path("imageId") imageId: Long): ApiResponse<ImagePersonalityEnvelope>

    @POST("/api/chat-profile")
    suspend fun saveProfile(@Body body: SaveProfileRequest): ApiResponse<SaveProfileResult>

    /**
     * The default of 20 is a Kotlin default, so a caller that passes nothing still sends
     * pageSize=20 explicitly.
     */
    @GET("/api/chat/current")
    suspend fun getCurrent(@Query("pageSize") pageSize: Int = 20): ApiResponse<CurrentChatResult>

    @GET("/api/chat/sessions")
    suspend fun getSessions(): ApiResponse<ChatSessionsResult>

    @POST("/api/chat/sessions/{sessionId}/delete")
    suspend fun deleteSession(@Path("sessionId") sessionId: Long): ApiResponse<DeleteChatSessionResult>

    /**
     * sessionId is always sent. A null beforeSeqNo is left out of the query, while a value is sent
     * as given: sessionId 3 with beforeSeqNo 120 gives ?sessionId=3&pageSize=50&beforeSeqNo=120.
     */
    @GET("/api/chat/messages")
    suspend fun getMessages(
        @Query("sessionId") sessionId: Long,
        @Query("pageSize") pageSize: Int = 50,
        @Query("beforeSeqNo") beforeSeqNo: Long? = null
    ): ApiResponse<MessagePage>

    @POST("/api/chat/messages")
    suspend fun sendMessage(@Body body: SendMessageRequest): ApiResponse<SendMessageResult>

    @Streaming
    @POST("/api/chat/messages/stream")
    suspend fun streamMessage(@Body body: SendMessageRequest): Response<ResponseBody>

    @POST("/api/chat/reset")
    suspend fun reset(@Body body: ResetChatRequest): ApiResponse<ResetChatResult>

    /**
     * Same streaming contract as streamMessage: the PCM audio arrives as raw bytes, which the
     * caller must consume and close.
     */
    @Streaming
    @POST("/api/v1/tts/stream-pcm")
    suspend fun streamTtsPcm(@Body body: TtsSynthesizeRequest): Response<ResponseBody>

    /**
     * In the multipart request, the file part carries its own form name through
     * MultipartBody.Part, while reference_text takes its part name from the annotation and is sent
     * as the given RequestBody.
     */
    @Multipart
    @POST("/api/asr/transcribe")
    suspend fun transcribeVoice(
        @Part file: MultipartBody.Part,
        @Part("reference_text") referenceText: RequestBody
    ): ApiResponse<TranscribeResult>
}
