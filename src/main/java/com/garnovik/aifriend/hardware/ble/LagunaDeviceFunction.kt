/*
 * One function slot read from a feature-info frame; index is one-based.
 */
package com.garnovik.aifriend.hardware.ble

data class LagunaDeviceFunction(
    val index: Int,
    val type: Int,
    val count: Int,
) {
    val name: String
        get() = LagunaBleProtocol.functionTypeName(type)
}
