/*
 * Scans for, connects to and exchanges command bytes with a Dingfu BLE peripheral, publishing
 * connection progress as a StateFlow and scan hits, notifications, pressure data and errors as a
 * SharedFlow. Connecting runs as a callback chain: connect opens GATT, a successful connection
 * triggers service discovery, the discovered write and notify characteristics are stored, and
 * their CCCDs are written one at a time before the state becomes Ready. Commands are serialised by
 * a mutex and need that chain to have stored the write characteristic, or they throw.
 * Request/response commands park a continuation in a single pending slot until handleNotification
 * sees a reply with the expected command byte, or until a timeout, failure or disconnect cancels
 * it. The pending slot is shared between coroutines and the binder thread and is only touched
 * under the client's monitor.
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
import java.util.ArrayDeque
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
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
 * The default scope runs on Main.immediate with a SupervisorJob, so one failed autoConnect does
 * not cancel the scope; release cancels it for good.
 */
@SuppressLint("MissingPermission")
class DingfuBleClient(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    /**
     * Only the application context is kept, for connectGatt, so the client does not hold on to the
     * caller's context.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Looked up on every access instead of cached; null on hardware without Bluetooth.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager.adapter
    /**
     * Null while Bluetooth is off, so every scan path has to handle a missing scanner.
     */
    private val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    /**
     * Held for the whole request/response round trip, so at most one command is in flight and the
     * single pendingCommand slot is enough.
     */
    private val commandMutex = Mutex()
    /**
     * CCCDs still waiting to be written. Android GATT accepts one outstanding operation, so each
     * write is started only from the previous write's onDescriptorWrite.
     */
    private val notifyEnableQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Set by connect and cleared by closeGatt; commands throw while it is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * A null value means setup has not reached onServicesDiscovered, or the connection was closed;
     * both command paths throw then.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var pressureNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Expected response byte plus the suspended caller; read and written only inside
     * synchronized(this).
     */
    private var pendingCommand: PendingCommand? = null
    /**
     * Only read by scanCallback; startScan sets it and stopScan resets it to false.
     */
    private var emitAllScanResults = false

    private val _connectionState = MutableStateFlow<DingfuBleConnectionState>(DingfuBleConnectionState.Idle)
    val connectionState: StateFlow<DingfuBleConnectionState> = _connectionState.asStateFlow()

    /**
     * The extra buffer lets tryEmit from Bluetooth callbacks succeed without suspending. When slow
     * collectors fill all 32 slots, the event is dropped, and with no collectors every event is
     * discarded.
     */
    private val _events = MutableSharedFlow<DingfuBleEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<DingfuBleEvent> = _events.asSharedFlow()

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * Results arrive through scanCallback as DeviceFound events. With emitAllDevices false, only
     * candidates matching without a bound address are emitted. A missing scanner goes through fail
     * instead of throwing.
     */
    fun startScan(filterByService: Boolean = false, emitAllDevices: Boolean = false) {
        val bluetoothScanner = scanner ?: run {
            fail("BLE scanner unavailable")
            return
        }
        emitAllScanResults = emitAllDevices
        // With the service filter the stack itself drops advertisements that lack the service
        // UUID, so devices that only advertise a name or manufacturer data are never reported.
        val filters = if (filterByService) {
            listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(DingfuBleUuids.SERVICE))
                    .build(),
            )
        } else {
            emptyList()
        }
        // A report delay of 0 delivers each result through onScanResult as it is seen, not in
        // batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
        bluetoothScanner.startScan(filters, settings, scanCallback)
        // Set right after the start request; a scan that fails to start is reported later through
        // onScanFailed, which overwrites this with Failed.
        _connectionState.value = DingfuBleConnectionState.Scanning
    }

    /**
     * Can be called when no scan is running. It only moves Scanning back to Idle and leaves states
     * such as Connecting or Failed untouched.
     */
    fun stopScan() {
        scanner?.stopScan(scanCallback)
        emitAllScanResults = false
        _connectionState.update { state ->
            if (state is DingfuBleConnectionState.Scanning) DingfuBleConnectionState.Idle else state
        }
    }

    /**
     * Stopping the scan and closing any old GATT first clears the previous link's characteristics
     * and CCCD queue. Without that, commands could be written to a stale characteristic.
     * autoConnect=false asks for a direct connection over LE transport, and progress continues in
     * gattCallback.
     */
    fun connect(device: BluetoothDevice) {
        stopScan()
        closeGatt()
        _connectionState.value = DingfuBleConnectionState.Connecting(
            deviceName = device.safeName(),
            address = device.safeAddress(),
        )
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Returns at once; the outcome shows up only through connectionState and events, not through a
     * return value or exception.
     */
    fun autoConnect(
        boundDeviceAddress: String? = null,
        timeoutMillis: Long = 15_000L,
        filterByService: Boolean = false,
    ) {
        scope.launch {
            // A null result means the scan timed out or failed, and fail has already reported it,
            // so nothing is connected.
            val device = scanFirstCandidate(boundDeviceAddress, timeoutMillis, filterByService) ?: return@launch
            connect(device.bluetoothDevice)
        }
    }

    /**
     * Waits for a notification whose command byte is 0x00, then hands the full reply to the
     * protocol parser. Example: no reply within 5000 ms throws TimeoutCancellationException to the
     * caller.
     */
    suspend fun getDeviceInfo(timeoutMillis: Long = DEFAULT_COMMAND_TIMEOUT_MS): DingfuDeviceInfo {
        val response = sendCommand(
            command = DingfuBleProtocol.deviceInfoCommand(),
            expectedResponseCommand = 0x00,
            timeoutMillis = timeoutMillis,
        )
        return DingfuBleProtocol.parseDeviceInfo(response)
    }

    /**
     * Same round trip as getDeviceInfo, but the reply must carry command byte 0x09.
     */
    suspend fun getModeInfo(timeoutMillis: Long = DEFAULT_COMMAND_TIMEOUT_MS): DingfuModeInfo {
        val response = sendCommand(
            command = DingfuBleProtocol.modeInfoCommand(),
            expectedResponseCommand = 0x09,
            timeoutMillis = timeoutMillis,
        )
        return DingfuBleProtocol.parseModeInfo(response)
    }

    /**
     * Returns once the write has been handed to the stack; there is no device acknowledgement to
     * wait for.
     */
    suspend fun setVibration(mode: Int, strength: Int, motorIndex: Int = 0) {
        sendCommandWithoutResponse(
            DingfuBleProtocol.vibrationCommand(
                motor = motorIndex,
                mode = mode,
                strength = strength,
            ),
        )
    }

    suspend fun stopVibration() {
        sendCommandWithoutResponse(DingfuBleProtocol.stopVibrationCommand())
    }

    suspend fun setActionStrength(strength: Int) {
        sendCommandWithoutResponse(DingfuBleProtocol.actionCommand(strength))
    }

    suspend fun setSuction(enabled: Boolean, mode: Int) {
        sendCommandWithoutResponse(DingfuBleProtocol.suctionCommand(enabled, mode))
    }

    /**
     * Matches a reply with command byte 0x01.
     */
    suspend fun queryVibrationState(timeoutMillis: Long = DEFAULT_COMMAND_TIMEOUT_MS): DingfuVibrationState {
        val response = sendCommand(
            command = DingfuBleProtocol.queryVibrationStateCommand(),
            expectedResponseCommand = 0x01,
            timeoutMillis = timeoutMillis,
        )
        return DingfuBleProtocol.parseVibrationState(response)
    }

    /**
     * Matches a reply with command byte 0x07.
     */
    suspend fun querySuctionState(timeoutMillis: Long = DEFAULT_COMMAND_TIMEOUT_MS): DingfuSuctionState {
        val response = sendCommand(
            command = DingfuBleProtocol.querySuctionStateCommand(),
            expectedResponseCommand = 0x07,
            timeoutMillis = timeoutMillis,
        )
        return DingfuBleProtocol.parseSuctionState(response)
    }

    /**
     * The waiting caller is cancelled first, so it gets an error instead of a timeout. The state
     * is set here directly because, once the GATT is closed, its disconnect callback is no longer
     * relied on.
     */
    fun disconnect() {
        completePendingWithError(IllegalStateException("BLE client disconnected"))
        gatt?.disconnect()
        closeGatt()
        _connectionState.value = DingfuBleConnectionState.Disconnected()
    }

    /**
     * After the scope is cancelled, autoConnect can no longer launch anything, so the client is
     * not meant to be reused.
     */
    fun release() {
        stopScan()
        disconnect()
        scope.cancel()
    }

    /**
     * Uses its own callback instead of scanCallback, and emits every result as DeviceFound without
     * filtering before testing it as a candidate.
     */
    private suspend fun scanFirstCandidate(
        boundDeviceAddress: String?,
        timeoutMillis: Long,
        filterByService: Boolean,
    ): DingfuBleScanDevice? {
        return try {
            // On timeout, withTimeout cancels the continuation, so the invokeOnCancellation
            // handler below stops the scan before the exception is caught.
            withTimeout(timeoutMillis) {
                suspendCancellableCoroutine<DingfuBleScanDevice?> { continuation ->
                    val callback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult) {
                            val scanDevice = result.toDingfuScanDevice()
                            _events.tryEmit(DingfuBleEvent.DeviceFound(scanDevice))
                            // With a bound address, matching is case-insensitive, but it does not
                            // narrow the search. Any advertisement with parsed manufacturer data,
                            // the name HCY106 or the service UUID also matches, and the first
                            // match wins; a result already queued behind it is ignored.
                            if (scanDevice.matchesDingfuCandidate(boundDeviceAddress) && continuation.isActive) {
                                bluetoothAdapter?.bluetoothLeScanner?.stopScan(this)
                                continuation.resume(scanDevice)
                            }
                        }

                        // The failure is reported through fail and the continuation resumes with
                        // null, so autoConnect simply stops.
                        override fun onScanFailed(errorCode: Int) {
                            bluetoothAdapter?.bluetoothLeScanner?.stopScan(this)
                            val error = IllegalStateException("BLE scan failed: $errorCode")
                            fail(error.message ?: "BLE scan failed", error)
                            continuation.resume(null)
                        }
                    }

                    val filters = if (filterByService) {
                        listOf(
                            ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid(DingfuBleUuids.SERVICE))
                                .build(),
                        )
                    } else {
                        emptyList()
                    }
                    val settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build()

                    // Scanning is set before the scan starts, unlike startScan, which sets it
                    // afterwards.
                    _connectionState.value = DingfuBleConnectionState.Scanning
                    scanner?.startScan(filters, settings, callback)
                    // Runs on timeout or scope cancellation and stops exactly this callback's
                    // scan.
                    continuation.invokeOnCancellation {
                        scanner?.stopScan(callback)
                    }
                }
            }
        } catch (error: TimeoutCancellationException) {
            fail("Auto connect scan timed out", error)
            null
        }
    }

    /**
     * Example: getModeInfo parks PendingCommand(0x09), then writes. A notification with byte 0x01
     * is only emitted as an event and leaves the slot alone, while one with 0x09 resumes the
     * caller with a copy of the bytes. The mutex stays held until then, so a second command waits
     * for this reply or timeout.
     */
    private suspend fun sendCommand(
        command: ByteArray,
        expectedResponseCommand: Int,
        timeoutMillis: Long,
    ): ByteArray {
        return commandMutex.withLock {
            // Both references are read once, before suspending, so a later closeGatt cannot swap
            // them in the middle of the write.
            val characteristic = writeCharacteristic
                ?: throw IllegalStateException("Dingfu write characteristic is not ready")
            val currentGatt = gatt
                ?: throw IllegalStateException("BLE GATT is not connected")

            withTimeout(timeoutMillis) {
                suspendCancellableCoroutine { continuation ->
                    // The slot is shared with the binder thread's notifications, so every read and
                    // write of it holds the client's lock.
                    synchronized(this@DingfuBleClient) {
                        pendingCommand = PendingCommand(
                            command = expectedResponseCommand,
                            continuation = continuation,
                        )
                    }
                    // The slot is filled before the write starts, so a reply that arrives at once
                    // still finds its waiter.
                    val writeStarted = writeCharacteristic(currentGatt, characteristic, command)
                    // A rejected start clears the slot and cancels the continuation with this
                    // error, so the caller gets it as an exception.
                    if (!writeStarted) {
                        synchronized(this@DingfuBleClient) { pendingCommand = null }
                        continuation.cancel(IllegalStateException("Write Dingfu command failed to start"))
                    }
                    // The identity check clears the slot only if it still holds this continuation,
                    // so a timed-out call cannot wipe a slot now owned by another command.
                    continuation.invokeOnCancellation {
                        synchronized(this@DingfuBleClient) {
                            if (pendingCommand?.continuation === continuation) {
                                pendingCommand = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Success only means the stack accepted the write. A later failure reported in
     * onCharacteristicWrite does not reach this caller.
     */
    private suspend fun sendCommandWithoutResponse(command: ByteArray) {
        commandMutex.withLock {
            val characteristic = writeCharacteristic
                ?: throw IllegalStateException("Dingfu write characteristic is not ready")
            val currentGatt = gatt
                ?: throw IllegalStateException("BLE GATT is not connected")

            val writeStarted = writeCharacteristic(currentGatt, characteristic, command)
            if (!writeStarted) {
                throw IllegalStateException("Write Dingfu command failed to start")
            }
        }
    }

    /**
     * Runs on the Bluetooth binder thread. Values are copied before they are emitted or returned,
     * so receivers do not share the array the callback passed in.
     */
    private fun handleNotification(characteristicUuid: UUID, value: ByteArray) {
        // Pressure data skips the response validation and is never matched against a pending
        // command.
        if (characteristicUuid == DingfuBleUuids.PRESSURE_NOTIFY) {
            _events.tryEmit(DingfuBleEvent.PressureData(value.copyOf()))
            return
        }

        // Invalid frames are dropped without an event, so a waiting command keeps waiting until
        // its timeout.
        if (!DingfuBleProtocol.isValidResponse(value)) {
            return
        }
        val commandByte = DingfuBleProtocol.responseCommand(value) ?: return
        _events.tryEmit(DingfuBleEvent.Notification(commandByte, value.copyOf()))

        // Checked and cleared in one step, so a command that took the slot meanwhile keeps it.
        val pending = synchronized(this) {
            pendingCommand?.takeIf { it.command == commandByte }?.also { pendingCommand = null }
        }
        // Resumed outside the lock, so the caller's code does not run while the monitor is held.
        if (pending != null) {
            pending.continuation.resume(value.copyOf())
        }
    }

    /**
     * Replaces any leftover queue. Only the first CCCD write starts here; onDescriptorWrite starts
     * the rest.
     */
    private fun enableNotifySequence(gatt: BluetoothGatt, characteristics: List<BluetoothGattCharacteristic>) {
        notifyEnableQueue.clear()
        notifyEnableQueue.addAll(characteristics)
        enableNextNotify(gatt)
    }

    private fun enableNextNotify(gatt: BluetoothGatt) {
        if (notifyEnableQueue.isEmpty()) {
            return
        }
        val next = notifyEnableQueue.removeFirst()
        enableNotifyCharacteristic(gatt, next)
    }

    /**
     * Enabling takes two steps: turning notifications on in the local stack, then writing
     * ENABLE_NOTIFICATION_VALUE to the peripheral's CCCD. On any failure the remaining queue is
     * left unwritten, because the chain only advances from a successful onDescriptorWrite.
     */
    private fun enableNotifyCharacteristic(gatt: BluetoothGatt, notify: BluetoothGattCharacteristic) {
        _connectionState.value = DingfuBleConnectionState.EnablingNotify
        val notificationSet = gatt.setCharacteristicNotification(notify, true)
        if (!notificationSet) {
            fail("setCharacteristicNotification returned false")
            return
        }
        // fail returns Unit, so `return fail(...)` both reports the error and leaves the method.
        val cccd: BluetoothGattDescriptor = notify.getDescriptor(DingfuBleUuids.CCCD)
            ?: return fail("Dingfu notify CCCD not found")

        // From API 33 the descriptor write takes the value and returns a status code; older
        // versions read the value stored on the descriptor and return a Boolean.
        val writeStarted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(
                cccd,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(cccd)
        }
        if (!writeStarted) {
            fail("Enable Dingfu notify write failed to start")
        }
    }

    /**
     * Returns true only when the stack accepted the write for sending, not when the device
     * received it.
     */
    private fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ): Boolean {
        // The write type is also stored on the characteristic because the pre-33 path reads it
        // from there.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(
                characteristic,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            characteristic.value = value
            gatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * The order matters: the pending caller is cancelled before the state turns Failed and the
     * Error event goes out. The GATT is not closed here; callers that need that call closeGatt
     * themselves.
     */
    private fun fail(message: String, cause: Throwable? = null) {
        Log.e(TAG, message, cause)
        completePendingWithError(cause ?: IllegalStateException(message))
        _connectionState.value = DingfuBleConnectionState.Failed(message, cause)
        _events.tryEmit(DingfuBleEvent.Error(message, cause))
    }

    private fun completePendingWithError(error: Throwable) {
        // Taken and cleared in one locked step, so only one of two racing failures cancels the
        // caller; an empty slot means nothing to cancel.
        val pending = synchronized(this) { pendingCommand.also { pendingCommand = null } } ?: return
        pending.continuation.cancel(error)
    }

    /**
     * Leaves pendingCommand and connectionState to the caller, and clears the characteristic
     * fields so later commands fail with "not ready" instead of writing to a closed GATT.
     */
    private fun closeGatt() {
        writeCharacteristic = null
        notifyCharacteristic = null
        pressureNotifyCharacteristic = null
        notifyEnableQueue.clear()
        gatt?.close()
        gatt = null
    }

    /**
     * Serves only startScan. Unless emitAllScanResults is set, a result must match without a bound
     * address, that is by manufacturer data, name or service UUID.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanDevice = result.toDingfuScanDevice()
            if (!emitAllScanResults && !scanDevice.matchesDingfuCandidate(boundDeviceAddress = null)) {
                return
            }
            _events.tryEmit(DingfuBleEvent.DeviceFound(scanDevice))
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { result ->
                val scanDevice = result.toDingfuScanDevice()
                if (!emitAllScanResults && !scanDevice.matchesDingfuCandidate(boundDeviceAddress = null)) {
                    return@forEach
                }
                _events.tryEmit(DingfuBleEvent.DeviceFound(scanDevice))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            fail("BLE scan failed: $errorCode")
        }
    }

    /**
     * Its callbacks arrive on a Bluetooth binder thread, not on the scope's dispatcher.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A non-success status ends the attempt: the state becomes Failed and the GATT is
            // closed; no reconnect is tried.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE connection state error: status=$status state=$newState")
                closeGatt()
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _connectionState.value = DingfuBleConnectionState.DiscoveringServices
                    // The result arrives in onServicesDiscovered.
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // This path runs when the link drops while the GATT is still open, for example
                    // when the peripheral goes away.
                    completePendingWithError(IllegalStateException("BLE disconnected"))
                    closeGatt()
                    _connectionState.value = DingfuBleConnectionState.Disconnected()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Discover services failed: $status")
                return
            }
            // The service, write and notify characteristics are required; the pressure
            // characteristic is optional.
            val service = gatt.getService(DingfuBleUuids.SERVICE)
            val write = service?.getCharacteristic(DingfuBleUuids.WRITE)
            val notify = service?.getCharacteristic(DingfuBleUuids.NOTIFY)
            val pressure = service?.getCharacteristic(DingfuBleUuids.PRESSURE_NOTIFY)
            if (service == null || write == null || notify == null) {
                fail("Dingfu BLE service/characteristic not found")
                return
            }
            writeCharacteristic = write
            notifyCharacteristic = notify
            pressureNotifyCharacteristic = pressure
            // The notify characteristic is enabled first and pressure second; listOfNotNull leaves
            // out a missing pressure characteristic.
            enableNotifySequence(gatt, listOfNotNull(notify, pressure))
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Writes to other descriptors do not advance the chain.
            if (descriptor.uuid != DingfuBleUuids.CCCD) {
                return
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Enable Dingfu notify failed: $status")
                return
            }
            // Example: with notify and pressure queued, the first callback starts the pressure
            // CCCD write, and only the second one reaches Ready.
            if (notifyEnableQueue.isNotEmpty()) {
                enableNextNotify(gatt)
                return
            }
            val device = gatt.device
            _connectionState.value = DingfuBleConnectionState.Ready(
                deviceName = device.safeName(),
                address = device.safeAddress(),
            )
        }

        // The API 33+ form passes the value directly; the deprecated overload below serves older
        // versions.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleNotification(characteristic.uuid, value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Older versions deliver the value on the characteristic, which can be null; such a
            // callback is ignored.
            @Suppress("DEPRECATION")
            characteristic.value?.let { value ->
                handleNotification(characteristic.uuid, value)
            }
        }

        // Only failures are handled. Because writes use no-response mode, this cancels whatever
        // command is pending, not necessarily the one that failed.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                completePendingWithError(IllegalStateException("Write characteristic failed: $status"))
            }
        }
    }

    /**
     * The name falls back from the advertised name to the device name, then to the generic label;
     * the manufacturer data is kept both parsed and raw.
     */
    private fun ScanResult.toDingfuScanDevice(): DingfuBleScanDevice {
        val scanRecord = scanRecord
        val serviceUuids = scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()
        val rawManufacturerData = findRawManufacturerData()
        val manufacturerData = findDingfuManufacturerData()
        val scanRecordName = scanRecord?.deviceName
        // Unnamed devices that still look like Dingfu hardware get a generic display name
        val name = scanRecordName
            ?: device.safeName()
            ?: if (
                manufacturerData != null ||
                serviceUuids.any { it == DingfuBleUuids.SERVICE }
            ) "鼎富设备" else null
        return DingfuBleScanDevice(
            name = name,
            address = device.safeAddress(),
            rssi = rssi,
            serviceUuids = serviceUuids,
            manufacturerData = manufacturerData,
            rawManufacturerData = rawManufacturerData,
            bluetoothDevice = device,
        )
    }

    /**
     * Returns the first entry the protocol parser accepts, in the SparseArray's ascending
     * company-id order, or null when none parses.
     */
    private fun ScanResult.findDingfuManufacturerData(): DingfuManufacturerData? {
        val manufacturerData = scanRecord?.manufacturerSpecificData ?: return null
        for (index in 0 until manufacturerData.size()) {
            val companyId = manufacturerData.keyAt(index)
            val value = manufacturerData.valueAt(index) ?: continue
            val parsed = DingfuBleProtocol.parseManufacturerData(companyId, value)
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }

    /**
     * Keeps every manufacturer entry, copied, whether or not it parses.
     */
    private fun ScanResult.findRawManufacturerData(): List<DingfuRawManufacturerData> {
        val manufacturerData = scanRecord?.manufacturerSpecificData ?: return emptyList()
        return buildList {
            for (index in 0 until manufacturerData.size()) {
                val companyId = manufacturerData.keyAt(index)
                val value = manufacturerData.valueAt(index) ?: continue
                add(DingfuRawManufacturerData(manufacturerId = companyId, data = value.copyOf()))
            }
        }
    }

    /**
     * On newer Android, reading the name without the connect permission throws SecurityException;
     * that is turned into null here.
     */
    private fun BluetoothDevice.safeName(): String? {
        return try {
            name
        } catch (_: SecurityException) {
            null
        }
    }

    private fun BluetoothDevice.safeAddress(): String? {
        return try {
            address
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * With a null bound address, only manufacturer data, the name or the service UUID can make a
     * match.
     */
    private fun DingfuBleScanDevice.matchesDingfuCandidate(boundDeviceAddress: String?): Boolean {
        return (boundDeviceAddress != null && address.equals(boundDeviceAddress, ignoreCase = true)) ||
            manufacturerData != null ||
            name == "HCY106" ||
            serviceUuids.any { it == DingfuBleUuids.SERVICE }
    }

    /**
     * `command` is the response command byte that the reply notification must carry to complete
     * `continuation`.
     */
    private data class PendingCommand(
        val command: Int,
        val continuation: CancellableContinuation<ByteArray>,
    )

    companion object {
        private const val TAG = "DingfuBleClient"
        /**
         * Default wait, in milliseconds, for each request/response command.
         */
        private const val DEFAULT_COMMAND_TIMEOUT_MS = 5_000L
    }
}
