/*
 * Identifiers used to find and talk to the device: the advertised name, the BAE0 service, its
 * write and notify characteristics, and the notification descriptor.
 */
package com.garnovik.aifriend.hardware.ble

import java.util.UUID

object LagunaBleUuids {
    const val DEVICE_NAME = "HY106"
    val SERVICE: UUID = UUID.fromString("0000bae0-0000-1000-8000-00805f9b34fb")
    val WRITE: UUID = UUID.fromString("0000bae1-0000-1000-8000-00805f9b34fb")
    val NOTIFY: UUID = UUID.fromString("0000bae2-0000-1000-8000-00805f9b34fb")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
