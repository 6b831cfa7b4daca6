/*
 * Bundles a PCM send function that returns Boolean with a close function.
 */
package com.garnovik.aifriend.data.repository

data class VoiceSocketSession(
    val sendPcm: (ByteArray) -> Boolean,
    val close: () -> Unit,
)
