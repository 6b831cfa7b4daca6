/*
 * Pairs a synthesized audio file with its duration in milliseconds.
 */
package com.garnovik.aifriend.data.repository

import java.io.File

data class VoiceSynthesisResult(
    val file: File,
    val durationMs: Long,
)
