/*
 * Pairs a recorded audio file with its length in milliseconds.
 */
package com.garnovik.aifriend.util

import java.io.File

data class VoiceRecordResult(
    val file: File,
    val durationMs: Long
)
