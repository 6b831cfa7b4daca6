/*
 * A command acknowledgement whose summaryText shows the command in two-digit uppercase hex, so 5
 * shows as 0x05.
 */
package com.garnovik.aifriend.hardware.ble

data class LagunaAck(
    val command: Int,
    val raw: ByteArray
) {
    fun summaryText(): String = "CMD 0x%02X 已确认".format(command)
}
