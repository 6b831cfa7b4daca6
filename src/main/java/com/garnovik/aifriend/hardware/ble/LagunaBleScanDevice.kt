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
) {
    /** Advertises the HY106 name or the BAE0 service. */
    val isLikelyLagunaDevice: Boolean
        get() = name == LagunaBleUuids.DEVICE_NAME || LagunaBleUuids.SERVICE in serviceUuids

    /** A newer sighting of the same device: its signal and device win, and an older name or service UUIDs are kept. */
    fun mergeWith(other: LagunaBleScanDevice): LagunaBleScanDevice = copy(
        name = other.name ?: name,
        address = other.address ?: address,
        rssi = other.rssi,
        serviceUuids = (serviceUuids + other.serviceUuids).distinct(),
        bluetoothDevice = other.bluetoothDevice,
    )
}
