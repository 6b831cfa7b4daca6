package com.garnovik.aifriend.hardware.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * One scan result. Name and address may be null.
 */
data class LagunaBleScanDevice(
    val name: String?,
    val address: String?,
    val rssi: Int,
    val serviceUuids: List<UUID>,
    val bluetoothDevice: BluetoothDevice,
)
