/*
 * Suction on/off, mode, strength and device status, kept with the raw bytes.
 */
package com.garnovik.aifriend.hardware.ble

data class DingfuSuctionState(
    val enabled: Boolean,
    val mode: Int,
    val strength: Int,
    val status: DingfuDeviceStatus,
    val raw: ByteArray
)
