/*
 * Fixed GATT identifiers for Dingfu devices. They cover one service, one write characteristic, two
 * notify characteristics and the standard descriptor, all in the Bluetooth base UUID form.
 */
package com.garnovik.aifriend.hardware.ble

import java.util.UUID

object DingfuBleUuids {
    val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    val WRITE: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    val NOTIFY: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
    val PRESSURE_NOTIFY: UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb")
    /** Standard client characteristic configuration descriptor, which turns notifications on. */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
