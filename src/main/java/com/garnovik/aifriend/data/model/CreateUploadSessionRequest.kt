/*
 * Serializable payload giving a file's scene, name, content type and size in bytes.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateUploadSessionRequest(
    val scene: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long
)
