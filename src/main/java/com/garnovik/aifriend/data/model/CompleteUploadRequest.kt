/*
 * Upload-completion request body whose size and content type both default to null.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteUploadRequest(
    val sizeBytes: Long? = null,
    val contentType: String? = null
)
