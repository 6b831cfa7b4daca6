package com.garnovik.aifriend.hardware.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * One advertising device as a scan saw it. Name and address may be null.
 */
data class DingfuBleScanDevice(
    val name: String?,
    val address: String?,
    val rssi: Int,
    val serviceUuids: List<UUID>,
    val manufacturerData: DingfuManufacturerData?,
    val rawManufacturerData: List<DingfuRawManufacturerData>,
    val bluetoothDevice: BluetoothDevice,
) {
    /**
     * A newer sighting of the same device: its signal and device win, and what only the older one
     * carried (a name, service UUIDs, manufacturer blocks) is kept.
     */
    fun mergeWith(other: DingfuBleScanDevice): DingfuBleScanDevice = copy(
        name = other.name ?: name,
        address = other.address ?: address,
        rssi = other.rssi,
        serviceUuids = (serviceUuids + other.serviceUuids).distinct(),
        manufacturerData = other.manufacturerData ?: manufacturerData,
        rawManufacturerData = (other.rawManufacturerData + rawManufacturerData).distinctBy { it.manufacturerId },
        bluetoothDevice = other.bluetoothDevice,
    )
}
