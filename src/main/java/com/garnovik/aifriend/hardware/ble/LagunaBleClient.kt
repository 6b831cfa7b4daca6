/*
 * Drives one BLE link to a Laguna device, from scan through connection to request and reply. Scan
 * results go out as DeviceFound events, and connect opens GATT. The callback chain then moves
 * connectionState through DiscoveringServices and EnablingNotify to Ready, once the notify CCCD
 * write succeeds. Every query or control call goes through sendCommand, which holds commandMutex
 * so at most one command waits in pendingCommand; it suspends until handleNotification sees a
 * reply with the expected command byte, or until COMMAND_TIMEOUT_MS passes. A failure at any step
 * goes through fail, which cancels the waiting command, sets Failed and emits an Error event.
 */
package com.garnovik.aifriend.hardware.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * GATT client for HY106 (BAE0) devices, on the same pattern as DingfuBleClient: commands are
 * written without response to WRITE, and replies arrive as notifications on NOTIFY, matched to the
 * one waiting command by their command byte.
 */
@SuppressLint("MissingPermission")
class LagunaBleClient(context: Context) {
    /**
     * Only the application context is kept, so the client holds no reference to the context it was
     * built with.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Read again on every access, so it is null on hardware without a Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager.adapter
    /**
     * Null when there is no adapter; Android also returns null here while Bluetooth is turned off.
     */
    private val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    /**
     * Serialises commands, so only one caller at a time can own pendingCommand and the write
     * characteristic.
     */
    private val commandMutex = Mutex()
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by sendCommand just before the write. It is cleared by a matching notification, by
     * completePendingWithError, or by cancellation of the waiting coroutine.
     */
    private var pendingCommand: PendingCommand? = null
    /**
     * When true, every scan result is emitted and not only likely Laguna devices; stopScan turns
     * it back off.
     */
    private var emitAllScanResults = false

    private val _connectionState = MutableStateFlow<LagunaBleConnectionState>(LagunaBleConnectionState.Idle)
    val connectionState: StateFlow<LagunaBleConnectionState> = _connectionState.asStateFlow()

    /**
     * Has no replay and 32 extra slots. tryEmit drops an event when those slots are full, and with
     * no collector the event is simply lost.
     */
    private val _events = MutableSharedFlow<LagunaBleEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<LagunaBleEvent> = _events.asSharedFlow()

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * Sets Scanning after starting the scan. If there is no scanner, fail sets Failed and the
     * method returns through fail's Unit result.
     */
    fun startScan(filterByService: Boolean = false, emitAllDevices: Boolean = false) {
        val bluetoothScanner = scanner ?: return fail("BLE scanner unavailable")
        emitAllScanResults = emitAllDevices
        val filters = if (filterByService) {
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(LagunaBleUuids.SERVICE)).build())
        } else {
            emptyList()
        }
        // Low latency with a report delay of 0 delivers each match at once through onScanResult
        // rather than in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
        bluetoothScanner.startScan(filters, settings, scanCallback)
        _connectionState.value = LagunaBleConnectionState.Scanning
    }

    /**
     * Only Scanning becomes Idle, so a Connecting, Ready or Failed state set meanwhile is left as
     * it is.
     */
    fun stopScan() {
        scanner?.stopScan(scanCallback)
        emitAllScanResults = false
        _connectionState.update { state ->
            if (state is LagunaBleConnectionState.Scanning) LagunaBleConnectionState.Idle else state
        }
    }

    /**
     * Stopping the scan and closing any previous GATT first keeps at most one link. autoConnect
     * false asks for a direct connection, and TRANSPORT_LE forces LE transport. Progress after
     * this comes through gattCallback.
     */
    fun connect(device: BluetoothDevice) {
        stopScan()
        closeGatt()
        _connectionState.value = LagunaBleConnectionState.Connecting(device.safeName(), device.safeAddress())
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * For example, getDeviceInfo writes the device-info frame, waits for a reply with
     * CMD_DEVICE_INFO, and hands that frame to parseDeviceInfo.
     */
    suspend fun getDeviceInfo(): LagunaDeviceInfo =
        LagunaBleProtocol.parseDeviceInfo(sendCommand(LagunaBleProtocol.deviceInfoCommand(), LagunaBleProtocol.CMD_DEVICE_INFO))

    suspend fun getFeatureInfo(): LagunaFeatureInfo =
        LagunaBleProtocol.parseFeatureInfo(sendCommand(LagunaBleProtocol.featureInfoCommand(), LagunaBleProtocol.CMD_FEATURE_INFO))

    suspend fun getWorkState(): LagunaWorkState =
        LagunaBleProtocol.parseWorkState(sendCommand(LagunaBleProtocol.workStateCommand(), LagunaBleProtocol.CMD_WORK_STATE))

    /** Returns once the device acknowledges the command. */
    suspend fun controlFunction(lockEnabled: Boolean, functionIndex: Int, gear: Int, strength: Int, powerOff: Boolean): LagunaAck {
        // The ack is whichever notification carries CMD_CONTROL_FUNCTION after this write.
        val command = LagunaBleProtocol.controlFunctionCommand(lockEnabled, functionIndex, gear, strength, powerOff)
        return LagunaBleProtocol.parseAck(sendCommand(command, LagunaBleProtocol.CMD_CONTROL_FUNCTION))
    }

    /** Returns once the device acknowledges the command. */
    suspend fun controlMultipleFunctions(values: List<Pair<Int, Int>>): LagunaAck {
        val command = LagunaBleProtocol.controlMultipleFunctionsCommand(values)
        return LagunaBleProtocol.parseAck(sendCommand(command, LagunaBleProtocol.CMD_CONTROL_MULTIPLE))
    }

    /** Writes the bytes as they are; any reply shows up only as a notification event. */
    suspend fun sendRawCommand(command: ByteArray) {
        // The mutex keeps a raw write from going out while another command is still waiting for
        // its reply; no pendingCommand is set for it.
        commandMutex.withLock {
            check(gatt != null && writeCharacteristic != null) { "Laguna GATT is not ready" }
            check(write(command)) { "Write Laguna command failed to start" }
        }
    }

    /**
     * The waiting command is cancelled first, so its caller gets an error instead of a timeout.
     * The state is then set here directly rather than left to onConnectionStateChange.
     */
    fun disconnect() {
        completePendingWithError(IllegalStateException("BLE client disconnected"))
        gatt?.disconnect()
        closeGatt()
        _connectionState.value = LagunaBleConnectionState.Disconnected()
    }

    fun release() {
        stopScan()
        disconnect()
    }

    /**
     * The timeout starts only after the mutex is taken, so time spent queued behind another
     * command does not count toward the 5000 ms.
     */
    private suspend fun sendCommand(command: ByteArray, expectedResponseCommand: Int): ByteArray {
        return commandMutex.withLock {
            check(gatt != null && writeCharacteristic != null) { "Laguna GATT is not ready" }
            withTimeout(COMMAND_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    pendingCommand = PendingCommand(expectedResponseCommand, continuation)
                    // When the write cannot start, the continuation is cancelled with that error,
                    // and sendCommand throws it out of withTimeout.
                    if (!write(command)) {
                        pendingCommand = null
                        continuation.cancel(IllegalStateException("Write Laguna command failed to start"))
                    }
                    // On timeout or caller cancellation the slot is cleared, but only if it still
                    // belongs to this continuation.
                    continuation.invokeOnCancellation {
                        if (pendingCommand?.continuation === continuation) pendingCommand = null
                    }
                }
            }
        }
    }

    /**
     * True only means the write was started. On Android 13+ the new call returns a status code
     * compared with GATT_SUCCESS; older versions set the value on the characteristic and return
     * the Boolean result.
     */
    private fun write(value: ByteArray): Boolean {
        val characteristic = writeCharacteristic ?: return false
        val currentGatt = gatt ?: return false
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentGatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            currentGatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * Every notification first goes out raw. Only frames that responseCommand accepts also become
     * Notification events and can complete a command. Each consumer gets its own copy of the
     * bytes.
     */
    private fun handleNotification(value: ByteArray) {
        _events.tryEmit(LagunaBleEvent.RawNotification(value.copyOf()))
        val commandByte = LagunaBleProtocol.responseCommand(value) ?: return
        _events.tryEmit(LagunaBleEvent.Notification(commandByte, value.copyOf()))
        val pending = pendingCommand
        // A frame is matched by its command byte alone, so any valid frame with that byte
        // completes the waiting command.
        if (pending != null && pending.command == commandByte) {
            pendingCommand = null
            pending.continuation.resume(value.copyOf())
        }
    }

    /**
     * Enabling notifications takes two steps: the local flag, then the CCCD write. Success only
     * shows up later in onDescriptorWrite.
     */
    private fun enableNotify(gatt: BluetoothGatt, notify: BluetoothGattCharacteristic) {
        _connectionState.value = LagunaBleConnectionState.EnablingNotify
        if (!gatt.setCharacteristicNotification(notify, true)) return fail("setCharacteristicNotification returned false")
        val cccd: BluetoothGattDescriptor = notify.getDescriptor(LagunaBleUuids.CCCD) ?: return fail("Laguna notify CCCD not found")
        val writeStarted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(cccd)
        }
        if (!writeStarted) fail("Enable Laguna notify write failed to start")
    }

    /**
     * Runs in this order: log, cancel the waiting command, set Failed, then emit Error. When no
     * cause is given, an IllegalStateException built from the message stands in for it.
     */
    private fun fail(message: String, cause: Throwable? = null) {
        Log.e(TAG, message, cause)
        completePendingWithError(cause ?: IllegalStateException(message))
        _connectionState.value = LagunaBleConnectionState.Failed(message, cause)
        _events.tryEmit(LagunaBleEvent.Error(message, cause))
    }

    /**
     * The slot is cleared before cancel, so the invokeOnCancellation handler in sendCommand finds
     * nothing left to clear.
     */
    private fun completePendingWithError(error: Throwable) {
        val pending = pendingCommand ?: return
        pendingCommand = null
        pending.continuation.cancel(error)
    }

    /**
     * Clearing writeCharacteristic makes later commands fail their readiness check until service
     * discovery sets it again.
     */
    private fun closeGatt() {
        writeCharacteristic = null
        gatt?.close()
        gatt = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanDevice = result.toLagunaScanDevice()
            // Unless emitAllDevices was set, only results passing isLikelyLagunaDevice are
            // emitted.
            if (emitAllScanResults || scanDevice.isLikelyLagunaDevice) {
                _events.tryEmit(LagunaBleEvent.DeviceFound(scanDevice))
            }
        }

        // Batched results go through the same single-result path.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            fail("BLE scan failed: $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status counts as failure whatever newState says. fail cancels the
            // waiting command, and the GATT is then closed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE connection state error: status=$status state=$newState")
                closeGatt()
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _connectionState.value = LagunaBleConnectionState.DiscoveringServices
                    // The result arrives in onServicesDiscovered.
                    gatt.discoverServices()
                }

                // The waiting command fails at once, and Disconnected replaces whatever state came
                // before.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    completePendingWithError(IllegalStateException("BLE disconnected"))
                    closeGatt()
                    _connectionState.value = LagunaBleConnectionState.Disconnected()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return fail("Discover services failed: $status")
            // The whole profile goes to the log first, so a device with other UUIDs can be read off it.
            _events.tryEmit(
                LagunaBleEvent.GattProfileDiscovered(
                    gatt.services.joinToString("\n") { service ->
                        "${service.uuid}: " + service.characteristics.joinToString { "${it.uuid} (0x%02X)".format(it.properties) }
                    },
                ),
            )
            // Both characteristics must exist in the Laguna service. The write one is kept even
            // though readiness is reported only after notifications are on.
            val service = gatt.getService(LagunaBleUuids.SERVICE)
            val write = service?.getCharacteristic(LagunaBleUuids.WRITE)
            val notify = service?.getCharacteristic(LagunaBleUuids.NOTIFY)
            if (write == null || notify == null) return fail("Laguna BLE service/characteristic not found")
            writeCharacteristic = write
            enableNotify(gatt, notify)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Writes to other descriptors are ignored here.
            if (descriptor.uuid != LagunaBleUuids.CCCD) return
            if (status != BluetoothGatt.GATT_SUCCESS) return fail("Enable Laguna notify failed: $status")
            // Ready is reached only after the CCCD write succeeds, so replies can arrive from this
            // point on.
            _connectionState.value = LagunaBleConnectionState.Ready(gatt.device.safeName(), gatt.device.safeAddress())
        }

        // The Android 13+ form delivers the value directly. Notifications from any characteristic
        // other than NOTIFY are ignored.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == LagunaBleUuids.NOTIFY) handleNotification(value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            if (characteristic.uuid == LagunaBleUuids.NOTIFY) handleNotification(value)
        }

        // A failed write status ends the waiting command with an error instead of letting it run
        // to the timeout.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                completePendingWithError(IllegalStateException("Write characteristic failed: $status"))
            }
        }
    }

    /**
     * The name prefers the advertised name in the scan record over the device's own name. Missing
     * service UUIDs give an empty list.
     */
    private fun ScanResult.toLagunaScanDevice(): LagunaBleScanDevice = LagunaBleScanDevice(
        name = scanRecord?.deviceName ?: device.safeName(),
        address = device.safeAddress(),
        rssi = rssi,
        serviceUuids = scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList(),
        bluetoothDevice = device,
    )

    /** Without the Bluetooth connect permission on Android 12+ these throw; both give null then. */
    private fun BluetoothDevice.safeName(): String? = try { name } catch (_: SecurityException) { null }

    private fun BluetoothDevice.safeAddress(): String? = try { address } catch (_: SecurityException) { null }

    /** command holds the expected response command byte. */
    private data class PendingCommand(
        val command: Int,
        val continuation: CancellableContinuation<ByteArray>,
    )

    companion object {
        private const val TAG = "LagunaBleClient"
        /**
         * Maximum wait in milliseconds for one command's reply, counted from when the mutex is
         * taken.
         */
        private const val COMMAND_TIMEOUT_MS = 5_000L
    }
}
