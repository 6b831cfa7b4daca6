/*
 * Lists the events a BLE layer reports as a closed set: found devices, notification packets, GATT
 * profile details and errors.
 */
package com.garnovik.aifriend.hardware.ble

sealed interface LagunaBleEvent {
    data class DeviceFound(
        val device: LagunaBleScanDevice
    ) : LagunaBleEvent

    data class RawNotification(
        val packet: ByteArray
    ) : LagunaBleEvent

    /**
     * Adds an Int command alongside the packet that RawNotification carries alone.
     */
    data class Notification(
        val command: Int,
        val packet: ByteArray
    ) : LagunaBleEvent

    data class GattProfileDiscovered(
        val detail: String
    ) : LagunaBleEvent

    data class Error(
        val message: String,
        val cause: Throwable? = null
    ) : LagunaBleEvent
}
