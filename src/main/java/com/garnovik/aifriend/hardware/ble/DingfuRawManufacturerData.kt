package com.garnovik.aifriend.hardware.ble

/**
 * Generated equals compares data by array reference, not by its contents.
 */
data class DingfuRawManufacturerData(
    val manufacturerId: Int,
    val data: ByteArray
)
