/*
 * Builds the Retrofit API for the app and keeps its requests authorized with the stored session
 * token. Each request passes through an interceptor that adds the bearer token. When a call comes
 * back 401, the interceptor refreshes the tokens once under a mutex and replays the request.
 * Refresh failures are reported through onUnauthorized. The base URL is normalized the same way
 * for the API and for the refresh call, so both end with a single slash and without an "/api"
 * suffix.
 */
package com.garnovik.aifriend.data.api

import com.garnovik.aifriend.BuildConfig
import com.garnovik.aifriend.data.local.SessionStore
import com.garnovik.aifriend.data.model.ApiResponse
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.RefreshTokenRequest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient(
    private val sessionStore: SessionStore,
    private val onUnauthorized: suspend () -> Unit,
    private val json: Json
) {
    /**
     * Serializes refreshes so that concurrent 401 responses produce at most one refresh call at a
     * time. Callers that were waiting then find the token already replaced and skip their own
     * refresh.
     */
    private val refreshMutex = Mutex()

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Built on first access, so the base URL and client are fixed for this instance from then on.
     */
    val api: AIFriendApi by lazy {
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(BuildConfig.API_BASE_URL))
            .client(okHttpClient())
            .addConverterFactory(json.asConverterFactory(jsonMediaType))
            .build()
            .create(AIFriendApi::class.java)
    }

    private fun okHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor())
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            })
            .build()
    }

    /**
     * On a 401 from any path other than the refresh endpoint, the interceptor tries one refresh
     * and replays the request once. The replayed response is returned as it is, even if it is
     * another 401.
     */
    private fun authInterceptor() = Interceptor { chain ->
        val token = runBlocking { sessionStore.currentToken() }
        val request = chain.request().newBuilder()
            .apply {
                if (token.isNotBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        val response = chain.proceed(request)
        // Excluding the refresh path stops a rejected refresh call from starting another refresh.
        if (response.code == 401 && !request.url.encodedPath.equals("/api/auth/refresh", ignoreCase = true)) {
            val refreshed = runBlocking {
                refreshAccessToken(originalToken = token)
            }
            if (refreshed) {
                // The first response is closed before the retry so that its connection is
                // released.
                response.close()
                val nextToken = runBlocking { sessionStore.currentToken() }
                val newRequest = request.newBuilder()
                    .header("Authorization", "Bearer $nextToken")
                    .build()
                return@Interceptor chain.proceed(newRequest)
            }
        }
        response
    }

    // Returns true when another caller already replaced the token that was rejected.
    private suspend fun refreshAccessToken(originalToken: String): Boolean {
        return refreshMutex.withLock {
            val current = sessionStore.currentToken()
            if (current.isNotBlank() && current != originalToken) {
                return@withLock true
            }

            val refreshToken = sessionStore.currentRefreshToken()
            if (refreshToken.isBlank()) {
                onUnauthorized()
                return@withLock false
            }

            // This is a separate client with no auth interceptor, so the refresh call sends no
            // stale bearer header and cannot re-enter the interceptor.
            val refreshClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            val body = json.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(refreshToken))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(normalizeBaseUrl(BuildConfig.API_BASE_URL) + "api/auth/refresh")
                .post(body)
                .build()

            // A network or parse exception is handled like a rejected or incomplete response:
            // onUnauthorized is called and the result is false.
            runCatching {
                refreshClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        onUnauthorized()
                        return@runCatching false
                    }
                    val raw = response.body?.string().orEmpty()
                    val parsed = json.decodeFromString(ApiResponse.serializer(LoginResult.serializer()), raw)
                    val data = parsed.data
                    // Both tokens must be present before the session is stored; a response that
                    // succeeds with missing tokens still counts as a failure.
                    if (!parsed.success || data == null || data.accessToken.isBlank() || data.refreshToken.isBlank()) {
                        onUnauthorized()
                        return@runCatching false
                    }
                    sessionStore.setLoginSession(data)
                    true
                }
            }.getOrElse {
                onUnauthorized()
                false
            }
        }
    }

    private fun normalizeBaseUrl(raw: String): String {
        val source = raw.trim().ifBlank { "http://10.0.2.2:5180" }
        val trimmed = source.trimEnd('/')
        val base = if (trimmed.endsWith("/api")) trimmed.removeSuffix("/api") else trimmed
        return "$base/"
    }
}
