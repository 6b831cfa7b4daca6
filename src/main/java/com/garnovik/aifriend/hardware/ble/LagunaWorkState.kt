package com.garnovik.aifriend.hardware.ble

/**
 * Generated equality compares raw by array reference, not by content.
 */
data class LagunaWorkState(
    val lockEnabled: Boolean,
    val status: LagunaDeviceStatus,
    val batteryLevel: Int,
    val gears: List<Int>,
    val raw: ByteArray
)
