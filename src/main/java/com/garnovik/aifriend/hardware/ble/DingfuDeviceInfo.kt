package com.garnovik.aifriend.hardware.ble

/**
 * The device-info reply; firmwareVersion reads "major.minor".
 */
data class DingfuDeviceInfo(
    val motorCount: Int,
    val firmwareVersion: String,
    val batteryLevel: Int,
)
