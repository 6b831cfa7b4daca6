/*
 * Holds one hardware device record for kotlinx.serialization, joining the device's identity and
 * status with its hardware type and optional media URLs.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a key still decodes, and absent media URLs and
 * lists stay null rather than empty.
 */
@Serializable
data class HardwareDeviceItem(
    val deviceId: Long = 0,
    val deviceCode: String = "",
    val name: String = "",
    val status: String = "",
    val hardwareTypeId: Long = 0,
    val hardwareTypeName: String = "",
    val hardwareTypeVideoUrl: String? = null,
    val backgroundMusicUrls: List<String>? = null,
    val transitionVideoUrl: String? = null,
    val greetingAudioUrls: List<String>? = null
)
