/*
 * Sends the hardware device calls through apiCall with the shared Json. Bind and unbind also pass
 * a fixed message string to apiCall. Each method returns one field of its response.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.model.BindHardwareDeviceRequest
import com.garnovik.aifriend.data.model.HardwareDeviceItem
import kotlinx.serialization.json.Json

class HardwareRepository(
    private val api: AIFriendApi,
    private val json: Json
) {
    suspend fun getDevices(): List<HardwareDeviceItem> =
        apiCall(json) { api.getHardwareDevices() }.items

    suspend fun bindDevice(deviceCode: String, displayName: String? = null): HardwareDeviceItem {
        return apiCall(
            json,
            "\u8bbe\u5907\u7ed1\u5b9a\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
        ) {
            val request = BindHardwareDeviceRequest(
                deviceCode = deviceCode.trim(),
                displayName = displayName?.trim()?.takeIf { it.isNotBlank() }
            )
            api.bindHardwareDevice(request)
        }.device
    }

    suspend fun unbindDevice(deviceId: Long): Boolean {
        val payload = apiCall(
            json,
            "\u8bbe\u5907\u89e3\u7ed1\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
        ) { api.unbindHardwareDevice(deviceId) }
        // Only a Boolean true counts; a missing key, null or any other value returns false.
        return payload["unbound"] == true
    }
}
