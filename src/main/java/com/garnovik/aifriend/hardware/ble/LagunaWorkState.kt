/*
 * Holds one decoded device work state with its raw bytes, and formats it as a single summary line.
 */
package com.garnovik.aifriend.hardware.ble

data class LagunaWorkState(
    val lockEnabled: Boolean,
    val status: LagunaDeviceStatus,
    val batteryLevel: Int,
    val gears: List<Int>,
    val raw: ByteArray
) {
    /**
     * Gears are joined with commas, so an empty list leaves nothing after the gear label.
     */
    fun summaryText(): String =
        "${if (lockEnabled) "已锁定" else "未锁定"}，${status.label}，电量 $batteryLevel%，档位 ${gears.joinToString(",")}"
}
