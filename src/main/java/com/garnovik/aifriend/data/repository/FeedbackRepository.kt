/*
 * Lists feedback tickets and submits feedback or report tickets, attaching up to four picked
 * images. Each image is read through the content resolver and registered with an upload session
 * through the API. Its bytes are then PUT to the session's upload URL with a separate OkHttp
 * client, and the upload is confirmed. The resulting file ids go into the ticket request. Uploads
 * finish before the ticket call, so a failed upload throws and no ticket is created.
 */
package com.garnovik.aifriend.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.api.ApiException
import com.garnovik.aifriend.data.model.CompleteUploadRequest
import com.garnovik.aifriend.data.model.CreateFeedbackTicketRequest
import com.garnovik.aifriend.data.model.CreateUploadSessionRequest
import com.garnovik.aifriend.data.model.FeedbackTicketItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class FeedbackRepository(
    private val api: AIFriendApi,
    private val json: Json,
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * Used only for the raw PUT to the upload URL, with a longer write timeout for image bodies.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun getTickets(type: String): List<FeedbackTicketItem> {
        val result = apiCall(json, "消息加载失败，请稍后重试") {
            // "all" is passed as null, so any other value is sent as a type filter.
            api.getFeedbackTickets(type = type.takeUnless { it == "all" })
        }
        return result.items
    }

    suspend fun submitFeedback(content: String, imageUris: List<Uri>) {
        val fileIds = uploadImages(scene = "feedback", imageUris = imageUris)
        apiCall(json, "反馈提交失败，请稍后重试") {
            api.createFeedbackTicket(
                CreateFeedbackTicketRequest(
                    type = "feedback",
                    content = content.trim(),
                    reportReasons = emptyList(),
                    fileIds = fileIds,
                )
            )
        }
    }

    suspend fun submitReport(reasons: Collection<String>, content: String, imageUris: List<Uri>) {
        val fileIds = uploadImages(scene = "report", imageUris = imageUris)
        apiCall(json, "举报提交失败，请稍后重试") {
            api.createFeedbackTicket(
                CreateFeedbackTicketRequest(
                    type = "report",
                    content = content.trim().ifBlank { null },
                    reportReasons = reasons.map { it.trim() }.filter { it.isNotBlank() },
                    fileIds = fileIds,
                )
            )
        }
    }

    // Uploads at most the first four images, one after another, and returns their file ids.
    private suspend fun uploadImages(scene: String, imageUris: List<Uri>): List<Long> =
        withContext(Dispatchers.IO) {
            // The images are uploaded in order, so the returned ids keep the order of the picked
            // images.
            imageUris.take(4).map { uri -> uploadImage(scene, uri) }
        }

    private suspend fun uploadImage(scene: String, uri: Uri): Long {
        val image = appContext.readImage(uri)
        // The session step must come first, because it supplies both the fileId and the uploadUrl
        // used by the next two steps. The declared size is the length of the bytes that are sent.
        val session = apiCall(json, "图片上传初始化失败") {
            api.createFileUploadSession(
                CreateUploadSessionRequest(
                    scene = scene,
                    fileName = image.fileName,
                    contentType = image.contentType,
                    sizeBytes = image.bytes.size.toLong(),
                )
            )
        }

        val body = image.bytes.toRequestBody(image.contentType.toMediaTypeOrNull())
        val request = Request.Builder()
            .url(session.uploadUrl)
            .put(body)
            .header("Content-Type", image.contentType)
            .build()
        // execute() blocks the calling thread, which is covered because uploadImages runs this on
        // Dispatchers.IO. use closes the response.
        uploadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status aborts this image and the whole submission, carrying the HTTP
                // code.
                throw ApiException("图片上传失败，请稍后重试", response.code, "oss_upload_failed")
            }
        }

        apiCall(json, "图片上传确认失败") {
            api.completeFileUpload(
                fileId = session.fileId,
                body = CompleteUploadRequest(
                    sizeBytes = image.bytes.size.toLong(),
                    contentType = image.contentType,
                ),
            )
        }
        // The id comes from the session, not from the completion response.
        return session.fileId
    }

    private data class PendingImage(
        val fileName: String,
        val contentType: String,
        val bytes: ByteArray,
    )

    private fun Context.readImage(uri: Uri): PendingImage {
        val resolver = contentResolver
        /**
         * A null or blank type falls back to image/jpeg.
         */
        val contentType = resolver.getType(uri)
            ?.takeIf { it.isNotBlank() }
            ?: "image/jpeg"
        val fileName = queryDisplayName(uri)
            ?.takeIf { it.isNotBlank() }
            ?: "image.${contentType.extensionFor()}"
        /**
         * The whole image is held in memory. A null stream is reported with code 0.
         */
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("图片读取失败，请重新选择", 0, "image_read_failed")
        return PendingImage(fileName = fileName, contentType = contentType, bytes = bytes)
    }

    private fun Context.queryDisplayName(uri: Uri): String? {
        return contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the column is absent, so a missing column
                    // yields null rather than an exception.
                    if (index >= 0) cursor.getString(index) else null
                } else {
                    null
                }
            }
    }

    private fun String.extensionFor(): String {
        // Matching is case-insensitive, so "IMAGE/PNG" gives png. Every other type, including
        // image/gif, gives jpg.
        return when (lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    }
}
