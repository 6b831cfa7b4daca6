/*
 * One motor's vibration mode, strength and device status, kept with the raw bytes.
 */
package com.garnovik.aifriend.hardware.ble

data class DingfuVibrationState(
    val motorIndex: Int,
    val mode: Int,
    val strength: Int,
    val status: DingfuDeviceStatus,
    val raw: ByteArray
)
