/*
 * Holds a file id and status string; absent fields decode to zero and empty.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileCompleteResult(
    val fileId: Long = 0,
    val status: String = ""
)
