/*
 * Checks how apiCall turns failures into ApiException. HTTP errors come from Retrofit's
 * HttpException with a JSON or non-JSON body. Envelope failures come from an ApiResponse marked
 * unsuccessful or lacking data. Each case pins the resulting message, status code and error code.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.model.ApiResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ApiResultTest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs apiCall with "兜底" as the fallback message, letting the block throw an HttpException
     * built from this status and body, and returns the ApiException it throws.
     */
    private fun failing(status: Int, body: String): ApiException = assertThrows(ApiException::class.java) {
        runBlocking {
            apiCall<String>(json, "兜底") {
                throw HttpException(Response.error<ApiResponse<String>>(status, body.toResponseBody("application/json".toMediaType())))
            }
        }
    }

    @Test
    fun httpErrorsBecomeApiExceptionsWithMessageStatusAndCode() {
        // The message comes from the body's "detail" field and the code from "Code", alongside the
        // HTTP status.
        val credits = failing(402, """{"detail":"余额不足","Code":"insufficient_credits"}""")
        assertEquals(listOf("余额不足", "402", "insufficient_credits"), listOf(credits.message, "${credits.statusCode}", credits.code))
        // A body without a message falls back by status: 401 has its own text, others the caller's.
        assertEquals("登录会话失效", failing(401, "not json").message)
        assertEquals("兜底", failing(500, """{"message":null}""").message)
    }

    @Test
    fun unsuccessfulEnvelopeOrMissingDataIsAnError() {
        // A refused envelope with an empty message takes the caller's fallback text, status 200
        // and the envelope's code.
        val refused = assertThrows(ApiException::class.java) {
            runBlocking { apiCall<String>(json, "兜底") { ApiResponse<String>(success = false, code = "bad_code", message = "") } }
        }
        assertEquals(listOf("兜底", "200", "bad_code"), listOf(refused.message, "${refused.statusCode}", refused.code))
        // Success without data is also an error, carrying the caller's fallback message.
        val empty = assertThrows(ApiException::class.java) {
            runBlocking { apiCall<String>(json, "无数据") { ApiResponse<String>(success = true) } }
        }
        assertEquals("无数据", empty.message)
    }
}
