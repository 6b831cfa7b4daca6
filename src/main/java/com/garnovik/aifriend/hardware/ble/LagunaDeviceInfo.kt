/*
 * Identity fields from a device-info frame; summaryText prints both codes as four-digit uppercase
 * hex and the firmware in decimal.
 */
package com.garnovik.aifriend.hardware.ble

data class LagunaDeviceInfo(
    val mac: String,
    val companyCode: Int,
    val deviceCode: Int,
    val firmwareVersion: Int,
    val raw: ByteArray,
) {
    fun summaryText(): String =
        "MAC $mac，厂商 0x%04X，设备 0x%04X，固件 $firmwareVersion".format(companyCode, deviceCode)
}
