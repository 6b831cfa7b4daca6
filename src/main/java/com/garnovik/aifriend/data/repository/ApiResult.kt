/*
 * Turns Retrofit calls that return an ApiResponse envelope into plain results or an ApiException.
 * apiCall runs the request and sends HTTP failures through parseHttpException. It also rejects
 * envelopes that report failure or carry no data. parseHttpException reads a message and a code
 * from a JSON error body by trying several key spellings in order.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.model.ApiResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.HttpException

suspend fun <T> apiCall(
    json: Json,
    fallbackMessage: String = "请求失败，请稍后重试",
    block: suspend () -> ApiResponse<T>,
): T {
    val response = try {
        block()
    } catch (error: HttpException) {
        // Only HttpException is translated here; network or parsing errors thrown by block
        // propagate unchanged.
        throw parseHttpException(json, error, fallbackMessage)
    }
    if (!response.success) {
        // Application-level failures arrive with a successful HTTP status, so 200 is reported as
        // the status code.
        throw ApiException(
            response.message.ifBlank { fallbackMessage },
            200,
            response.code.takeIf { it.isNotBlank() },
        )
    }
    // A successful envelope with null data is still treated as a failure.
    return response.data ?: throw ApiException(fallbackMessage, 200, response.code)
}

fun parseHttpException(
    json: Json,
    error: HttpException,
    fallbackMessage: String,
): ApiException {
    val body = error.response()?.errorBody()?.string()
    // A body that is not valid JSON, or not a JSON object, gives null, so the message falls
    // through to the status-based fallback.
    val parsedJson = body?.let { raw ->
        runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
    }
    val message = parsedJson?.firstNonBlank(
        "message",
        "Message",
        "detail",
        "title",
        "error",
        "Error",
        "errors",
        "Errors",
    ).orEmpty().ifBlank {
        when (error.code()) {
            401 -> "登录会话失效"
            else -> fallbackMessage
        }
    }
    val code = parsedJson?.firstNonBlank("code", "Code")
    return ApiException(
        message = message,
        statusCode = error.code(),
        code = code,
    )
}

private fun JsonObject.firstNonBlank(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key ->
        val element = this[key] ?: return@firstNotNullOfOrNull null
        // JsonNull has null content and is skipped, so the next key is tried; arrays and objects,
        // such as an errors list, are returned as their JSON text.
        when (element) {
            is JsonPrimitive -> element.contentOrNull
            else -> element.toString()
        }?.trim()?.takeIf { it.isNotBlank() }
    }
