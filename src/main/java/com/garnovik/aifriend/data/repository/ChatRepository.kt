package com.garnovik.aifriend.data.repository

private const val AudiblePcmThreshold = 500

/**
 * The lambda is never invoked, so no log message is built.
 */
private inline fun debugVoiceReplyLog(message: () -> String) {
}
