/*
 * Serializable body that binds a device by code, with an optional display name.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BindHardwareDeviceRequest(
    val deviceCode: String,
    val displayName: String? = null
)
