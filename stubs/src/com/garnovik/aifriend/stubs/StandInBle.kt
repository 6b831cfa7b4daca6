/*
 * Stand-ins for the BLE devices the test screens talk to, which the Robolectric host has no radio
 * for: StandInDingfuDevice and StandInLagunaDevice are peripherals on Robolectric's Bluetooth
 * shadows. Each advertises to the shadow LE scanner, accepts the GATT connection the app opens
 * (services, characteristics, notification descriptors), and answers each command written to it by
 * its protocol with a notification, keeping the state the commands change. The frames are built
 * here, from the device side, not with the app's protocol classes.
 */
package com.garnovik.aifriend.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID

abstract class StandInBlePeripheral(
    val address: String,
    private val name: String,
    private val service: UUID,
    private val write: UUID,
    private val notify: List<UUID>,
) {
    /** Advertising fields after the flags and the name. */
    protected abstract val advertisedFields: ByteArray

    /** The notification that answers one written frame, or null when the frame needs none. */
    protected abstract fun answer(frame: ByteArray): ByteArray?

    protected val macBytes: ByteArray
        get() = address.split(":").map { it.toInt(16).toByte() }.toByteArray()

    /** Starts advertising every 100 ms; each running scan whose filters let it through (or that has none) sees it. */
    fun advertise(context: Context, rssi: Int = -48) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        val record = ScanRecord.parseFromBytes(field(0x01, 0x06) + field(0x09, *name.toByteArray().toInts()) + advertisedFields)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
                scanner.activeScans
                    .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                    .forEach { scan -> scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                handler.postDelayed(this, 100)
            }
        })
    }

    /** Offers the GATT profile on a new connection and stands between the app's callback and the link. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val profile = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        profile.addCharacteristic(
            BluetoothGattCharacteristic(
                write,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        val notifying = notify.map { uuid ->
            BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).also {
                it.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                profile.addCharacteristic(it)
                shadow.allowCharacteristicNotification(it)
            }
        }
        shadow.addDiscoverableService(profile)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                answer(characteristic.value)?.let { app.onCharacteristicChanged(gatt, notifying.first(), it) }
            }
        })
        // The link comes up after connectGatt has returned, as a radio's does.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    protected companion object {
        val CCCD: UUID = uuid16(0x2902)

        fun uuid16(value: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(value))

        /** One advertising field: length, type, data. */
        fun field(type: Int, vararg data: Int): ByteArray = bytes(data.size + 1, type, *data)

        fun bytes(vararg values: Int): ByteArray = ByteArray(values.size) { values[it].toByte() }

        fun ByteArray.toInts(): IntArray = IntArray(size) { this[it].toInt() and 0xFF }
    }
}

/**
 * A Dingfu toy (HCY106): frames [header, command, length, payload, checksum], A5 from the phone and 5A
 * back, checksum the low byte of the sum of command, length and payload. It answers the queries
 * (device info 00, vibration state 01, suction state 07, mode info 09); vibration (02, 03) and suction
 * (06) commands change what the queries report.
 */
class StandInDingfuDevice(address: String = "C0:FF:EE:00:00:01") :
    StandInBlePeripheral(address, "HCY106", uuid16(0xFFE0), uuid16(0xFFE1), listOf(uuid16(0xFFE2), uuid16(0xFFE3))) {
    val motorCount = 2
    val battery = 80
    var vibration = intArrayOf(0, 0, 0)
    var suction = intArrayOf(0, 0)

    override val advertisedFields: ByteArray
        get() = field(0x03, 0xE0, 0xFF) +
            field(0xFF, 0xFF, 0xFF, 'D'.code, 'F'.code, 1, 0x06, 0x01, *macBytes.toInts(), 0x03)

    override fun answer(frame: ByteArray): ByteArray? {
        val values = frame.toInts()
        if (values.size < 4 || values[0] != 0xA5 || values.size != values[2] + 4) return null
        if (values.slice(1 until values.size - 1).sum() and 0xFF != values.last()) return null
        val payload = values.slice(3 until values.size - 1)
        return when (values[1]) {
            0x00 -> reply(0x00, motorCount, 1, 3, battery)
            0x01 -> reply(0x01, vibration[0], vibration[1], vibration[2], if (vibration[2] > 0) 1 else 0)
            0x02 -> null.also { vibration = payload.toIntArray() }
            0x03 -> null.also { vibration = intArrayOf(0, 0, 0) }
            0x06 -> null.also { suction = payload.toIntArray() }
            0x07 -> reply(0x07, suction[0], suction[1], 0, suction[0])
            0x09 -> reply(0x09, 9, 1, 3, 0)
            else -> null
        }
    }

    private fun reply(command: Int, vararg payload: Int): ByteArray =
        bytes(0x5A, command, payload.size, *payload, (command + payload.size + payload.sum()) and 0xFF)
}

/**
 * An HY106 toy: 18-byte frames, AA from the phone and 55 back, command in byte 1. It answers device
 * info (01), its functions (02) and work state (04), and acknowledges control of one function (03)
 * and of several (05) by echoing the frame under its own header, after setting the gears.
 */
class StandInLagunaDevice(address: String = "C0:FF:EE:00:00:02") :
    StandInBlePeripheral(address, "HY106", uuid16(0xBAE0), uuid16(0xBAE1), listOf(uuid16(0xBAE2))) {
    /** (type, gear count) per function: a vibration motor and a suction motor. */
    val functions = listOf(1 to 10, 3 to 5)
    val gears = IntArray(8)
    var locked = false
    var poweredOn = true

    override val advertisedFields: ByteArray
        get() = field(0x03, 0xE0, 0xBA)

    override fun answer(frame: ByteArray): ByteArray? {
        val values = frame.toInts()
        if (values.size != 18 || values[0] != 0xAA) return null
        return when (values[1]) {
            0x01 -> reply(0x01, *macBytes.toInts(), 0x34, 0x12, 0x06, 0x01, 0x0A, 0x00)
            0x02 -> reply(0x02, *functions.flatMap { listOf(it.first, it.second) }.toIntArray())
            0x03 -> {
                locked = values[2] == 1
                if (values[3] in 1..8) gears[values[3] - 1] = values[4]
                poweredOn = values[6] == 0
                reply(0x03, *values.drop(2).toIntArray())
            }
            0x04 -> reply(0x04, if (locked) 1 else 0, if (poweredOn) 1 else 0, 76, *gears)
            0x05 -> {
                for (index in 0 until 8) gears[index] = values[2 + index * 2]
                reply(0x05, *values.drop(2).toIntArray())
            }
            else -> null
        }
    }

    private fun reply(command: Int, vararg payload: Int): ByteArray = bytes(0x55, command, *payload).copyOf(18)
}
