/*
 * Holds an upload target: file id, scene, object key, URL and method, visibility and expiry;
 * absent fields take defaults, with the method defaulting to PUT.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadSessionResult(
    val fileId: Long = 0,
    val scene: String = "",
    val objectKey: String = "",
    val uploadMethod: String = "PUT",
    val uploadUrl: String = "",
    val visibility: String = "",
    val expiresIn: Int = 0
)
