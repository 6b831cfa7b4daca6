/*
 * Counts of vibration and suction modes, with whether each strength is adjustable.
 */
package com.garnovik.aifriend.hardware.ble

data class DingfuModeInfo(
    val vibrationModeCount: Int,
    val vibrationStrengthAdjustable: Boolean,
    val suctionModeCount: Int,
    val suctionStrengthAdjustable: Boolean,
    val raw: ByteArray
)
