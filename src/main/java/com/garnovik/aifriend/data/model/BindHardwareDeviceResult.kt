/*
 * Serializable result holding one device, default-constructed when the field is missing.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BindHardwareDeviceResult(
    val device: HardwareDeviceItem = HardwareDeviceItem()
)
