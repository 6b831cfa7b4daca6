/*
 * Function slots up to the first zero type, plus a copy of the frame.
 */
package com.garnovik.aifriend.hardware.ble

data class LagunaFeatureInfo(
    val functions: List<LagunaDeviceFunction>,
    val raw: ByteArray,
)
