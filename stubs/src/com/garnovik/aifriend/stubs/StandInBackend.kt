/*
 * Stand-in for the app's backend, which can't be had here. One in-memory server on OkHttp's
 * MockWebServer speaks what the app calls: the REST API in its {success, code, message, data}
 * envelope, the NDJSON chat stream, the raw PCM speech stream, the multipart transcription, the PUT
 * upload, the WebSockets (StandInVoice.kt) and the media files. Sign-in checks are real (captcha,
 * phone codes, RSA-encrypted passwords, expiring tokens); the reply writer, the speech recogniser
 * and the speech synthesiser are plain stand-ins in StandInVoice.kt.
 */
package com.garnovik.aifriend.stubs

import com.garnovik.aifriend.data.model.AccountDeleteResult
import com.garnovik.aifriend.data.model.ApiResponse
import com.garnovik.aifriend.data.model.BindHardwareDeviceRequest
import com.garnovik.aifriend.data.model.BindHardwareDeviceResult
import com.garnovik.aifriend.data.model.ChangePasswordRequest
import com.garnovik.aifriend.data.model.ChangePasswordResult
import com.garnovik.aifriend.data.model.ChatProfile
import com.garnovik.aifriend.data.model.ChatSession
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.data.model.ChatSessionsResult
import com.garnovik.aifriend.data.model.ChatTurn
import com.garnovik.aifriend.data.model.CompleteUploadRequest
import com.garnovik.aifriend.data.model.CreateFeedbackTicketRequest
import com.garnovik.aifriend.data.model.CreateUploadSessionRequest
import com.garnovik.aifriend.data.model.CurrentChatResult
import com.garnovik.aifriend.data.model.DeleteChatSessionResult
import com.garnovik.aifriend.data.model.FeatureFlagsResult
import com.garnovik.aifriend.data.model.FeedbackAttachmentItem
import com.garnovik.aifriend.data.model.FeedbackTicketItem
import com.garnovik.aifriend.data.model.FeedbackTicketListResult
import com.garnovik.aifriend.data.model.FeedbackTicketResult
import com.garnovik.aifriend.data.model.FileCompleteResult
import com.garnovik.aifriend.data.model.FileUploadSessionResult
import com.garnovik.aifriend.data.model.HardwareDeviceItem
import com.garnovik.aifriend.data.model.HardwareDeviceListResult
import com.garnovik.aifriend.data.model.ImageListEnvelope
import com.garnovik.aifriend.data.model.ImageListItem
import com.garnovik.aifriend.data.model.ImagePersonalityEnvelope
import com.garnovik.aifriend.data.model.ImagePersonalityItem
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
import com.garnovik.aifriend.data.model.SessionReset
import com.garnovik.aifriend.data.model.SliderCaptchaChallengeResult
import com.garnovik.aifriend.data.model.SliderCaptchaVerifyRequest
import com.garnovik.aifriend.data.model.SliderCaptchaVerifyResult
import com.garnovik.aifriend.data.model.StreamEvent
import com.garnovik.aifriend.data.model.TranscribeResult
import com.garnovik.aifriend.data.model.TtsSynthesizeRequest
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletBalance
import com.garnovik.aifriend.data.model.WalletInfoResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlin.random.Random

class StandInBackend : Dispatcher() {
    private val server = MockWebServer()
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val catalogue: Catalogue = json.decodeFromString(resource("catalogue.json").decodeToString())
    lateinit var baseUrl: String
        private set

    /** The last code sent to each phone number, as its text message would show it. */
    val codes = ConcurrentHashMap<String, String>()
    /** Whether the onboarding catalogue offers its images; off, the list is empty. */
    @Volatile
    var imagesOffered = true
    /** What GET /api/features answers. */
    val features = ConcurrentHashMap(mapOf("dingfu_ble_test" to true))

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val keyId = "stand-in-" + UUID.randomUUID().toString().take(8)
    private var nextId = 1000L
    private val accounts = mutableListOf<Account>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Long>()
    private val challenges = HashMap<String, Int>()
    private val captchaTokens = HashMap<String, String>()
    private val uploads = HashMap<Long, Upload>()

    fun start(port: Int = 0): StandInBackend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        // The app's one server setting (BuildConfig.API_BASE_URL) reads this property.
        System.setProperty("aifriend.api.base.url", baseUrl)
        return this
    }

    /** Forgets every account, token and upload; the catalogue and the key pair stay. */
    @Synchronized
    fun reset() {
        accounts.clear(); accessTokens.clear(); refreshTokens.clear(); challenges.clear()
        captchaTokens.clear(); uploads.clear(); codes.clear()
        features.clear(); features["dingfu_ble_test"] = true
        imagesOffered = true
    }

    @Synchronized
    fun account(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    /** Makes every access token issued so far expired, as time passing would. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.replaceAll { _, grant -> grant.copy(expiresAt = 0) }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        log("${request.method} ${url.encodedPath}")
        try {
            route(request, request.method.orEmpty(), url.encodedPath, url)
        } catch (refusal: Refusal) {
            failure(refusal.status, refusal.code, refusal.message)
        } catch (error: kotlinx.serialization.SerializationException) {
            failure(400, "bad_request", "请求格式错误")
        }
    }

    private fun route(request: RecordedRequest, method: String, path: String, url: HttpUrl): MockResponse {
        val id = Regex("""\d+""").find(path)?.value?.toLong() ?: 0L
        val shape = path.replace(Regex("""/\d+"""), "/{id}")
        return when ("$method $shape") {
            "GET /api/public/entry" -> ok(PublicEntryResult(true, mapOf("clear_chat_history_video_url" to "/videos/clear-chat-history.mp4")))
            "GET /api/auth/password/public-key" -> ok(
                PasswordLoginPublicKeyResult(keyId, "RSA-PKCS1-v1_5", pem(keyPair.public.encoded)),
            )
            "POST /api/auth/captcha/slider/challenge" -> ok(newChallenge())
            "POST /api/auth/captcha/slider/verify" -> ok(verifyCaptcha(request.decode()))
            "POST /api/auth/phone/code/send" -> ok(sendCode(request.decode()))
            "POST /api/auth/phone/code/login" -> ok(codeLogin(request.decode()))
            "POST /api/auth/phone/register" -> ok(register(request.decode()))
            "POST /api/auth/phone/password/reset" -> ok(resetPassword(request.decode()))
            "POST /api/auth/password/login" -> ok(passwordLogin(request.decode()))
            "POST /api/auth/refresh" -> ok(refresh(request.decode()))
            "PUT /upload/{id}" -> ok(receiveUpload(id, request))
            "GET /api/voice/vad-stream" -> upgrade(request) { StandInVadSocket(this) }
            "GET /api/chat/messages/voice-stream-audio-ws" -> upgrade(request) { StandInReplySocket(this, it, null) }
            "GET /api/hardware/devices/{id}/voice-stream-audio-ws" -> upgrade(request) { StandInReplySocket(this, it, id) }
            else -> if (path.startsWith("/api/")) authorized(request, method, shape, id, url) else media(path)
        }
    }

    private fun authorized(request: RecordedRequest, method: String, shape: String, id: Long, url: HttpUrl): MockResponse {
        val account = caller(request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty())
        return when ("$method $shape") {
            "GET /api/features" -> ok(FeatureFlagsResult(HashMap(features)))
            "GET /api/auth/me" -> ok(account.info())
            "POST /api/auth/age-confirm" -> ok(account.apply { ageConfirmed = true }.info())
            "POST /api/auth/ai-chat-privacy/confirm" -> ok(account.apply { aiChatPrivacyConfirmed = true }.info())
            "POST /api/auth/account/delete" -> ok(deleteAccount(account))
            "POST /api/auth/account/password/change" -> ok(changePassword(account, request.decode()))
            "GET /api/chat/wallet" -> account.wallet().let { ok(WalletInfoResult(it.goldBalance, it.silverBalance, it.totalBalance, RULES)) }
            "GET /api/onboarding/images" -> ok(ImageListEnvelope(catalogue.images.filter { imagesOffered }.map { it.item() }))
            "GET /api/onboarding/images/{id}/personalities" -> ok(ImagePersonalityEnvelope(id, image(id).personalities))
            "POST /api/chat-profile" -> ok(saveProfile(account, request.decode()))
            "GET /api/chat/current" -> ok(current(account, url.queryParameter("pageSize")?.toInt() ?: 20))
            "GET /api/chat/sessions" -> ok(ChatSessionsResult(account.sessionItems()))
            "POST /api/chat/sessions/{id}/delete" -> ok(deleteSession(account, id))
            "GET /api/chat/messages" -> ok(
                messages(account, url.queryParameter("sessionId")!!.toLong(), url.queryParameter("pageSize")?.toInt() ?: 50,
                    url.queryParameter("beforeSeqNo")?.toLong()),
            )
            "POST /api/chat/messages" -> ok(reply(account, request.decode()).result)
            "POST /api/chat/messages/stream" -> stream(account, request.decode())
            "POST /api/chat/reset" -> ok(resetChat(account, request.decode<ResetChatRequest>().sessionId))
            "POST /api/v1/tts/stream-pcm" -> MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(Buffer().write(StandInVoice.synthesize(request.decode<TtsSynthesizeRequest>().text)))
            "POST /api/asr/transcribe" -> ok(TranscribeResult(StandInVoice.transcribe(wavPart(request), 16_000)))
            "POST /api/files/upload-session" -> ok(newUpload(account, request.decode()))
            "POST /api/files/{id}/complete" -> ok(completeUpload(account, id, request.decode()))
            "GET /api/feedback/tickets" -> url.queryParameter("type").let { type ->
                ok(FeedbackTicketListResult(account.tickets.filter { type == null || it.type == type }.reversed()))
            }
            "POST /api/feedback/tickets" -> ok(createTicket(account, request.decode()))
            "GET /api/hardware/devices" -> ok(HardwareDeviceListResult(account.devices.toList()))
            "POST /api/hardware/devices/bind" -> ok(bindDevice(account, request.decode()))
            "POST /api/hardware/devices/{id}/unbind" -> ok(mapOf("unbound" to account.devices.removeIf { it.deviceId == id }))
            else -> throw Refusal(404, "not_found", "接口不存在")
        }
    }

    // ---- Accounts -------------------------------------------------------------------------

    private fun newChallenge(): SliderCaptchaChallengeResult {
        val target = Random.nextInt(60, 280 - 42)
        val challengeId = UUID.randomUUID().toString()
        challenges[challengeId] = target
        // The hint tells the slider where the gap is drawn; the drag must end there.
        return SliderCaptchaChallengeResult(challengeId, 280, 42, target, 180)
    }

    private fun verifyCaptcha(body: SliderCaptchaVerifyRequest): SliderCaptchaVerifyResult {
        val target = challenges[body.challengeId] ?: throw Refusal(400, "captcha_expired", "验证已过期，请刷新")
        if (kotlin.math.abs(body.sliderX - target) > CaptchaTolerance || body.durationMs < 100) {
            throw Refusal(400, "captcha_failed", "拼图位置不对，请再试一次")
        }
        challenges.remove(body.challengeId)
        val token = UUID.randomUUID().toString()
        captchaTokens[token] = body.phoneNumber
        return SliderCaptchaVerifyResult(token, 180)
    }

    private fun sendCode(body: SendPhoneCodeRequest): SendPhoneCodeResult {
        if (captchaTokens.remove(body.captchaToken) != body.phoneNumber) throw Refusal(400, "captcha_required", "请先完成人机验证")
        val code = Random.nextInt(100_000, 1_000_000).toString()
        codes[body.phoneNumber] = code
        log("text message to ${body.phoneNumber} (${body.scene}): 验证码 $code")
        return SendPhoneCodeResult(60, Instant.now().plusSeconds(300).toString())
    }

    private fun useCode(phone: String, code: String) {
        if (code.isBlank() || codes[phone] != code) throw Refusal(400, "invalid_code", "验证码错误或已过期")
        codes.remove(phone)
    }

    private fun requirePolicy(accepted: Boolean) {
        if (!accepted) throw Refusal(400, "policy_required", "请先阅读并同意用户协议和隐私政策")
    }

    private fun checkNewPassword(password: String, confirm: String) {
        if (password.length < 6) throw Refusal(400, "weak_password", "密码长度至少 6 位")
        if (password != confirm) throw Refusal(400, "password_mismatch", "两次输入的密码不一致")
    }

    private fun codeLogin(body: PhoneCodeLoginRequest): LoginResult {
        requirePolicy(body.acceptedPolicy)
        useCode(body.phoneNumber, body.code)
        // Signing in by code opens an account for a number that has none.
        return login(account(body.phoneNumber) ?: Account(nextId++, body.phoneNumber).also { accounts += it })
    }

    private fun register(body: PhoneRegisterRequest): LoginResult {
        requirePolicy(body.acceptedPolicy)
        if (account(body.phoneNumber) != null) throw Refusal(409, "phone_registered", "该手机号已注册，请直接登录")
        if (body.nickname.isBlank()) throw Refusal(400, "nickname_required", "请输入昵称")
        checkNewPassword(body.password, body.confirmPassword)
        useCode(body.phoneNumber, body.code)
        val account = Account(nextId++, body.phoneNumber).apply {
            password = body.password; nickname = body.nickname.trim(); gender = body.gender
        }
        accounts += account
        return login(account)
    }

    private fun resetPassword(body: PhoneResetPasswordRequest): PhoneResetPasswordResult {
        val account = account(body.phoneNumber) ?: throw Refusal(404, "account_not_found", "该手机号未注册")
        checkNewPassword(body.password, body.confirmPassword)
        useCode(body.phoneNumber, body.code)
        account.password = body.password
        return PhoneResetPasswordResult(true, "密码已重置，请使用新密码登录")
    }

    private fun passwordLogin(body: PasswordLoginRequest): LoginResult {
        requirePolicy(body.acceptedPolicy)
        if (body.keyId != keyId) throw Refusal(400, "invalid_key", "登录密钥已失效，请重试")
        val cipher = when (body.algorithm ?: "RSA-PKCS1-v1_5") {
            "RSA-PKCS1-v1_5" -> Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keyPair.private) }
            "RSA-OAEP-SHA256" -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, keyPair.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            }
            else -> throw Refusal(400, "invalid_algorithm", "不支持的加密算法")
        }
        val password = runCatching { cipher.doFinal(Base64.getDecoder().decode(body.encryptedPassword)).decodeToString() }
            .getOrElse { throw Refusal(400, "invalid_credentials", "手机号或密码错误") }
        val account = account(body.phoneNumber ?: body.username.orEmpty())
        if (account?.password == null || account.password != password) throw Refusal(400, "invalid_credentials", "手机号或密码错误")
        return login(account)
    }

    private fun refresh(body: RefreshTokenRequest): LoginResult {
        val userId = refreshTokens.remove(body.refreshToken) ?: throw Refusal(401, "invalid_refresh_token", "登录会话失效")
        return login(accounts.first { it.id == userId })
    }

    private fun login(account: Account): LoginResult {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        val expiresAt = System.currentTimeMillis() + AccessTokenMillis
        accessTokens[access] = Grant(account.id, expiresAt)
        refreshTokens[refresh] = account.id
        return LoginResult(
            accessToken = access,
            expiresAt = Instant.ofEpochMilli(expiresAt).toString(),
            refreshToken = refresh,
            refreshExpiresAt = Instant.now().plusSeconds(30L * 24 * 3600).toString(),
            user = account.info(),
            hasProfile = account.profiles.isNotEmpty(),
            profileId = account.current()?.profileId,
            sessionId = account.current()?.sessionId,
        )
    }

    internal fun caller(token: String): Account {
        val grant = accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        return grant?.let { g -> accounts.firstOrNull { it.id == g.userId } } ?: throw Refusal(401, "unauthorized", "登录会话失效")
    }

    private fun deleteAccount(account: Account): AccountDeleteResult {
        accounts.remove(account)
        accessTokens.values.removeIf { it.userId == account.id }
        refreshTokens.values.removeIf { it == account.id }
        return AccountDeleteResult(true)
    }

    private fun changePassword(account: Account, body: ChangePasswordRequest): ChangePasswordResult {
        if (account.password != null && account.password != body.oldPassword) throw Refusal(400, "invalid_credentials", "原密码错误")
        checkNewPassword(body.newPassword, body.confirmPassword)
        account.password = body.newPassword
        return ChangePasswordResult(true, "密码已修改")
    }

    // ---- Chat -------------------------------------------------------------------------------

    private fun image(imageId: Long) = catalogue.images.firstOrNull { it.id == imageId } ?: throw Refusal(404, "image_not_found", "形象不存在")

    internal fun profileOf(profile: Profile) = ChatProfile(
        profile.profileId, profile.imageId, profile.personalityId, profile.displayName,
        image(profile.imageId).item(), image(profile.imageId).personalities.firstOrNull { it.id == profile.personalityId },
    )

    private fun saveProfile(account: Account, body: SaveProfileRequest): SaveProfileResult {
        val personality = image(body.imageId).personalities.firstOrNull { it.id == body.personalityId }
            ?: throw Refusal(404, "personality_not_found", "性格不存在")
        if (body.displayName.isBlank()) throw Refusal(400, "display_name_required", "请输入称呼")
        val existing = account.current().takeUnless { body.createNew }
        val profile = existing?.apply {
            imageId = body.imageId; personalityId = personality.id; displayName = body.displayName.trim()
        } ?: Profile(nextId++, body.imageId, personality.id, body.displayName.trim(), nextId++).also { account.profiles += it }
        account.currentProfileId = profile.profileId
        return SaveProfileResult(profileOf(profile), profile.session())
    }

    private fun current(account: Account, pageSize: Int): CurrentChatResult {
        val profile = account.current() ?: return CurrentChatResult()
        return CurrentChatResult(profileOf(profile), profile.session(), page(profile, pageSize, null))
    }

    private fun page(profile: Profile, pageSize: Int, beforeSeqNo: Long?): MessagePage {
        val older = profile.turns.filter { beforeSeqNo == null || it.seqNo < beforeSeqNo }
        val items = older.takeLast(pageSize)
        val hasMore = older.size > items.size
        return MessagePage(items, pageSize, hasMore, items.firstOrNull()?.seqNo?.takeIf { hasMore })
    }

    private fun messages(account: Account, sessionId: Long, pageSize: Int, beforeSeqNo: Long?): MessagePage {
        val profile = account.session(sessionId)
        account.currentProfileId = profile.profileId
        return page(profile, pageSize, beforeSeqNo)
    }

    private fun deleteSession(account: Account, sessionId: Long): DeleteChatSessionResult {
        account.profiles.remove(account.session(sessionId))
        val next = account.sessionItems().firstOrNull()
        if (account.current() == null) account.currentProfileId = next?.profile?.profileId ?: 0
        return DeleteChatSessionResult(sessionId, next)
    }

    private fun resetChat(account: Account, sessionId: Long): ResetChatResult {
        val profile = account.session(sessionId)
        val cleared = profile.turns.size
        profile.turns.clear()
        profile.lastMessageAt = null
        return ResetChatResult(profile.profileId, sessionId, profile.displayName, cleared, true, true, SessionReset(sessionId, null, 1))
    }

    /** One exchange: the reply is written, paid for and stored, or refused for an empty wallet. */
    internal fun reply(account: Account, body: SendMessageRequest): Exchange {
        val profile = account.session(body.sessionId)
        if (body.content.isBlank()) throw Refusal(400, "empty_message", "消息不能为空")
        account.pay()
        val personality = profileOf(profile).personality
        val replyText = StandInVoice.writeReply(body.content.trim(), profile.displayName, personality?.name.orEmpty())
        val now = Instant.now().toString()
        val turn = ChatTurn(
            nextId++, profile.sessionId, profile.profileId, body.content.trim(), replyText, body.source,
            (profile.turns.lastOrNull()?.seqNo ?: 0) + 1, now, now,
        )
        profile.turns += turn
        profile.lastMessageAt = now
        account.currentProfileId = profile.profileId
        return Exchange(replyText, SendMessageResult(turn, profile.session(), account.wallet()))
    }

    private fun stream(account: Account, body: SendMessageRequest): MockResponse {
        val events = try {
            val exchange = reply(account, body)
            StandInVoice.sentences(exchange.text).mapIndexed { index, sentence -> StreamEvent("sentence", index, sentence) } +
                StreamEvent("final", data = exchange.result)
        } catch (refusal: Refusal) {
            if (refusal.status == 401) throw refusal
            listOf(StreamEvent("error", code = refusal.code, message = refusal.message))
        }
        return MockResponse().setHeader("Content-Type", "application/x-ndjson")
            .setChunkedBody(events.joinToString("") { json.encodeToString(StreamEvent.serializer(), it) + "\n" }, 64)
    }

    // ---- Files, feedback and hardware -------------------------------------------------------

    private fun newUpload(account: Account, body: CreateUploadSessionRequest): FileUploadSessionResult {
        val fileId = nextId++
        uploads[fileId] = Upload(account.id, body.contentType)
        return FileUploadSessionResult(fileId, body.scene, "${body.scene}/$fileId-${body.fileName}", "PUT", "$baseUrl/upload/$fileId", "private", 600)
    }

    private fun receiveUpload(fileId: Long, request: RecordedRequest): FileCompleteResult {
        val upload = uploads[fileId] ?: throw Refusal(404, "upload_not_found", "上传会话不存在")
        upload.bytes = request.body.readByteArray()
        upload.contentType = request.getHeader("Content-Type") ?: upload.contentType
        return FileCompleteResult(fileId, "uploaded")
    }

    private fun completeUpload(account: Account, fileId: Long, body: CompleteUploadRequest): FileCompleteResult {
        val upload = uploads[fileId]?.takeIf { it.ownerId == account.id } ?: throw Refusal(404, "upload_not_found", "上传会话不存在")
        val bytes = upload.bytes ?: throw Refusal(400, "upload_missing", "文件尚未上传")
        if (body.sizeBytes != null && body.sizeBytes != bytes.size.toLong()) throw Refusal(400, "upload_size_mismatch", "文件大小不符")
        upload.completed = true
        return FileCompleteResult(fileId, "completed")
    }

    private fun createTicket(account: Account, body: CreateFeedbackTicketRequest): FeedbackTicketResult {
        if (body.type !in setOf("feedback", "report")) throw Refusal(400, "invalid_type", "不支持的类型")
        if (body.type == "feedback" && body.content.isNullOrBlank()) throw Refusal(400, "content_required", "请填写问题描述")
        if (body.type == "report" && body.reportReasons.isEmpty()) throw Refusal(400, "reason_required", "请选择举报原因")
        val files = body.fileIds.map { id ->
            uploads[id]?.takeIf { it.ownerId == account.id && it.completed } ?: throw Refusal(400, "file_not_ready", "图片未上传完成")
            FeedbackAttachmentItem(id, "$baseUrl/files/$id")
        }
        val now = Instant.now().toString()
        val ticket = FeedbackTicketItem(
            nextId++, "T%05d".format(account.tickets.size + 1), body.type, "pending", body.content, body.reportReasons, now, now, files,
        )
        account.tickets += ticket
        return FeedbackTicketResult(ticket.ticketId, ticket.ticketNo, ticket.type, ticket.status, now)
    }

    private fun bindDevice(account: Account, body: BindHardwareDeviceRequest): BindHardwareDeviceResult {
        val code = body.deviceCode.trim().uppercase()
        val type = catalogue.devices.firstOrNull { it.deviceCode == code } ?: throw Refusal(404, "device_not_found", "设备编码无效")
        if (account.devices.any { it.deviceCode == code }) throw Refusal(409, "device_bound", "该设备已绑定")
        val device = type.copy(
            deviceId = nextId++, name = body.displayName?.trim()?.ifBlank { null } ?: type.name, status = "online",
            backgroundMusicUrls = type.backgroundMusicUrls?.map { baseUrl + it },
            greetingAudioUrls = type.greetingAudioUrls?.map { baseUrl + it },
        )
        account.devices += device
        return BindHardwareDeviceResult(device)
    }

    internal fun device(account: Account, deviceId: Long) =
        account.devices.firstOrNull { it.deviceId == deviceId } ?: throw Refusal(404, "device_not_found", "设备不存在")

    // ---- Plumbing -----------------------------------------------------------------------------

    private fun media(path: String): MockResponse {
        val (type, bytes) = when {
            path.startsWith("/media/") -> "image/png" to resource("media/" + path.substringAfterLast('/'))
            path.startsWith("/videos/") -> "video/mp4" to resource("media/placeholder.mp4")
            path.startsWith("/audio/") -> "audio/wav" to StandInVoice.wav(StandInVoice.synthesize(path.substringAfterLast('/')), 24_000)
            path.startsWith("/files/") -> uploads[path.substringAfterLast('/').toLongOrNull()]?.let { it.contentType to it.bytes!! }
                ?: throw Refusal(404, "not_found", "文件不存在")
            path.startsWith("/legal/") -> "text/html; charset=utf-8" to
                "<html><body><h1>${if ("privacy" in path) "隐私政策" else "用户协议"}</h1><p>示例条款。</p></body></html>".encodeToByteArray()
            else -> throw Refusal(404, "not_found", "文件不存在")
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    private fun upgrade(request: RecordedRequest, listener: (Account) -> okhttp3.WebSocketListener): MockResponse =
        MockResponse().withWebSocketUpgrade(listener(caller(request.requestUrl!!.queryParameter("access_token").orEmpty())))

    /** The WAV bytes of the multipart "file" part. */
    private fun wavPart(request: RecordedRequest): ByteArray {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"')
        val body = request.body.readByteArray()
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").first { "name=\"file\"" in it }
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        return content.toByteArray(Charsets.ISO_8859_1)
    }

    private inline fun <reified T> RecordedRequest.decode(): T = json.decodeFromString(body.readUtf8().ifBlank { "{}" })

    private inline fun <reified T> ok(data: T): MockResponse = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(json.encodeToString(ApiResponse(success = true, data = data)))

    private fun failure(status: Int, code: String, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("success", false); put("code", code); put("message", message) }.toString())

    private fun pem(encoded: ByteArray) =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(encoded) + "\n-----END PUBLIC KEY-----"

    private fun resource(name: String): ByteArray =
        StandInBackend::class.java.getResourceAsStream("/stand-in/$name")?.use { it.readBytes() } ?: throw Refusal(404, "not_found", "文件不存在")

    internal fun log(message: String) = println("[stand-in] $message")

    inner class Account(val id: Long, val phone: String) {
        var password: String? = null
        var nickname: String? = null
        var gender: String? = null
        var ageConfirmed = false
        var aiChatPrivacyConfirmed = false
        var gold = 0
        var silver = StartingCredits
        var currentProfileId = 0L
        val profiles = mutableListOf<Profile>()
        val devices = mutableListOf<HardwareDeviceItem>()
        val tickets = mutableListOf<FeedbackTicketItem>()

        fun info() = UserInfo(
            id = id, openId = "stand-in-$id", nickname = nickname, phoneNumber = phone, goldBalance = gold, silverBalance = silver,
            totalBalance = gold + silver, ageConfirmed = ageConfirmed, gender = gender,
            aiChatPrivacyConfirmed = aiChatPrivacyConfirmed, hasPassword = password != null,
        )

        fun wallet() = WalletBalance(gold, silver, gold + silver)

        /** Each reply costs ReplyCost credits, silver first. */
        fun pay() {
            if (gold + silver < ReplyCost) throw Refusal(402, "insufficient_credits", "余额不足，请充值后继续聊天")
            val fromSilver = minOf(silver, ReplyCost)
            silver -= fromSilver
            gold -= ReplyCost - fromSilver
        }

        fun current() = profiles.firstOrNull { it.profileId == currentProfileId }

        fun session(sessionId: Long) = profiles.firstOrNull { it.sessionId == sessionId } ?: throw Refusal(404, "session_not_found", "会话不存在")

        fun sessionItems() = profiles.sortedByDescending { it.lastMessageAt ?: "" }
            .map { ChatSessionListItem(profileOf(it), it.session(), it.lastMessageAt) }
    }

    class Profile(val profileId: Long, var imageId: Long, var personalityId: Long, var displayName: String, val sessionId: Long) {
        var lastMessageAt: String? = null
        val turns = mutableListOf<ChatTurn>()
        fun session() = ChatSession(sessionId, profileId, "active", lastMessageAt)
    }

    class Exchange(val text: String, val result: SendMessageResult)

    class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    private data class Grant(val userId: Long, val expiresAt: Long)

    private class Upload(val ownerId: Long, var contentType: String) {
        var bytes: ByteArray? = null
        var completed = false
    }

    @Serializable
    private class Catalogue(val images: List<CatalogueImage>, val devices: List<HardwareDeviceItem>)

    @Serializable
    private class CatalogueImage(
        val id: Long, val name: String, val avatarUrl: String, val description: String? = null, val introVideoUrl: String,
        val personalities: List<ImagePersonalityItem>,
    ) {
        fun item() = ImageListItem(id, name, avatarUrl, description, introVideoUrl)
    }

    companion object {
        const val StartingCredits = 100
        const val ReplyCost = 10
        private const val CaptchaTolerance = 6
        private const val AccessTokenMillis = 30 * 60 * 1000L
        private const val RULES = "每次回复消耗 10 积分，优先使用银币。"

        /** The one in-process server of this JVM (of this Robolectric sandbox), started on first use. */
        val shared: StandInBackend by lazy { StandInBackend().start() }

        /** Runs the server alone: `main [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StandInBackend().start(args.firstOrNull()?.toInt() ?: 5180)
            backend.log("listening on ${backend.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
