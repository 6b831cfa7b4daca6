/*
 * Drives a BLE test screen by turning the client's connection states and events into one immutable
 * UI state, and user actions into scans, connects and protocol commands. Two coroutines started in
 * init collect the client's connectionState and events flows for as long as viewModelScope lives.
 * Every command, result, error and received packet is also added to a capped log list in that
 * state. Commands pass through runCommand, which marks a busy title, logs the bytes, runs the
 * client call and logs any failure. When a connection reaches Ready for a new address, three
 * queries start on their own, and notifications can update the same device info, function and work
 * state fields.
 */
package com.garnovik.aifriend.ui.feature.hardware

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.hardware.ble.LagunaBleClient
import com.garnovik.aifriend.hardware.ble.LagunaBleConnectionState
import com.garnovik.aifriend.hardware.ble.LagunaBleEvent
import com.garnovik.aifriend.hardware.ble.LagunaBleProtocol
import com.garnovik.aifriend.hardware.ble.LagunaBleScanDevice
import com.garnovik.aifriend.hardware.ble.toHexString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LagunaBleTestViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * This view model creates the client and owns it, so onCleared releases it.
     */
    private val bleClient = LagunaBleClient(application.applicationContext)
    /**
     * Bluetooth status is read once here and is only refreshed later by refreshBluetoothState or
     * startScan.
     */
    private val _uiState = MutableStateFlow(
        LagunaBleTestUiState(isBluetoothEnabled = bleClient.isBluetoothEnabled())
    )
    val uiState: StateFlow<LagunaBleTestUiState> = _uiState.asStateFlow()

    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA)
    /**
     * Holds scan results keyed by stableScanKey in insertion order, so repeat advertisements from
     * one device update a single entry; startScan empties it.
     */
    private val devicesByKey = linkedMapOf<String, LagunaBleScanDevice>()
    /**
     * Starts at zero and is incremented before each use, so the first log entry gets id 1;
     * clearLogs does not reset it, so ids stay unique.
     */
    private var nextLogId = 0L
    /**
     * Records the address that already triggered the automatic queries, so repeated Ready states
     * for it do not query again; none of the shown code resets it.
     */
    private var autoQueriedAddress: String? = null

    init {
        // The collectors run in separate coroutines because collect suspends for the life of the
        // flow, so a second collect in the same coroutine would never be reached.
        viewModelScope.launch {
            bleClient.connectionState.collect { state ->
                handleConnectionState(state)
            }
        }
        viewModelScope.launch {
            bleClient.events.collect { event ->
                handleBleEvent(event)
            }
        }
    }

    fun refreshBluetoothState() {
        _uiState.update { it.copy(isBluetoothEnabled = bleClient.isBluetoothEnabled()) }
    }

    fun startScan() {
        // Refreshes the UI flag first, so a failed Bluetooth check below is also reflected on
        // screen.
        refreshBluetoothState()
        if (!bleClient.isBluetoothEnabled()) {
            addLog(type = LagunaBleLogType.Error, title = "蓝牙未开启", hex = "", detail = "请先开启系统蓝牙")
            return
        }
        val context = getApplication<Application>().applicationContext
        if (!context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
            addLog(LagunaBleLogType.Error, "设备不支持 BLE", "", "当前手机未声明支持低功耗蓝牙")
            return
        }
        // Clears the merged map and the visible list together before the new scan, so old results
        // are not merged into new ones.
        devicesByKey.clear()
        _uiState.update { it.copy(devices = emptyList()) }
        // The location state is only reported in the log and does not stop the scan.
        val location = if (isLocationEnabledCompat(context)) "开启" else "关闭"
        addLog(LagunaBleLogType.Tx, "开始扫描", "", "扫描全部 BLE 广播；定位服务=$location")
        runCatching {
            // Stops any running scan before starting a new one, inside the same runCatching, so a
            // failure in either step is logged as a start failure.
            bleClient.stopScan()
            bleClient.startScan(false, true)
        }.onFailure { addError("开始扫描失败", it) }
    }

    fun stopScan() {
        runCatching { bleClient.stopScan() }
            .onFailure { addError("停止扫描失败", it) }
    }

    fun connect(device: LagunaBleScanDevice) {
        addLog(
            LagunaBleLogType.Tx,
            "连接设备",
            "",
            "${device.name ?: "未知设备"} ${device.address.orEmpty()}"
        )
        // Progress and the final result of the connection arrive through the connectionState
        // collector, not from this call.
        runCatching {
            bleClient.connect(device.bluetoothDevice)
        }.onFailure { addError("连接失败", it) }
    }

    fun disconnect() {
        // Unlike the other actions, a failure here is dropped without a log entry.
        runCatching { bleClient.disconnect() }
    }

    fun queryDeviceInfo() {
        // The result is written to deviceInfo, which a notification with command 1 can also
        // overwrite.
        runCommand("设备信息", LagunaBleProtocol.deviceInfoCommand()) {
            val info = bleClient.getDeviceInfo()
            _uiState.update { it.copy(deviceInfo = info) }
        }
    }

    fun queryFeatureInfo() {
        runCommand("设备功能", LagunaBleProtocol.featureInfoCommand()) {
            val feature = bleClient.getFeatureInfo()
            // Only the function list from the feature info is kept in the state.
            _uiState.update { it.copy(functions = feature.functions) }
        }
    }

    fun queryWorkState() {
        runCommand("工作状态", LagunaBleProtocol.workStateCommand()) {
            val state = bleClient.getWorkState()
            _uiState.update { it.copy(workState = state) }
        }
    }

    fun controlFunction(
        lockEnabled: Boolean,
        functionIndex: Int,
        gear: Int,
        strength: Int,
        powerOff: Boolean
    ) {
        // The logged bytes come from the same arguments that are passed to the client below.
        val command = LagunaBleProtocol.controlFunctionCommand(
            lockEnabled,
            functionIndex,
            gear,
            strength,
            powerOff
        )
        // The title carries the index, so functionIndex 2 shows as "控制功能2" in the busy slot and
        // the log.
        runCommand("控制功能$functionIndex", command) {
            bleClient.controlFunction(lockEnabled, functionIndex, gear, strength, powerOff)
        }
    }

    fun controlMultipleFunctions(values: List<Pair<Int, Int>>) {
        val command = LagunaBleProtocol.controlMultipleFunctionsCommand(values)
        runCommand("多功能控制", command) {
            bleClient.controlMultipleFunctions(values)
        }
    }

    fun sendRawHex(rawHex: String) {
        // A parse failure is logged and returns before runCommand, so nothing is sent and
        // busyCommand is left unchanged.
        val command = runCatching { rawHex.toHexBytes() }
            .onFailure { addError("原始 Hex 格式错误", it) }
            .getOrNull()
            ?: return
        runCommand("原始 Hex 发送", command) {
            bleClient.sendRawCommand(command)
        }
    }

    fun clearLogs() {
        _uiState.update { it.copy(logs = emptyList()) }
    }

    /**
     * The bytes are only logged as hex here; the block does the real send through bleClient.
     * Failures are logged instead of thrown, and busyCommand goes back to null on success or
     * failure. Overlapping commands share the one busyCommand slot, so whichever finishes first
     * clears it.
     */
    private fun runCommand(
        title: String,
        command: ByteArray,
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(busyCommand = title) }
            addLog(LagunaBleLogType.Tx, title, command.toHexString(), "")
            // runCatching catches every Throwable, including cancellation, so a cancelled command
            // is still logged as failed and busyCommand is still cleared.
            runCatching { block() }.onFailure { addError("$title 失败", it) }
            _uiState.update { it.copy(busyCommand = null) }
        }
    }

    private fun handleConnectionState(state: LagunaBleConnectionState) {
        when (state) {
            // Idle and the other flag-only states keep connectedDeviceName and
            // connectedDeviceAddress from earlier states.
            LagunaBleConnectionState.Idle -> _uiState.update {
                it.copy(connectionText = "未连接", isReady = false, isScanning = false)
            }
            LagunaBleConnectionState.Scanning -> _uiState.update {
                it.copy(connectionText = "扫描中", isScanning = true, isReady = false)
            }
            is LagunaBleConnectionState.Connecting -> _uiState.update {
                // The target's name and address are stored as soon as connecting starts, before
                // Ready confirms them.
                it.copy(
                    connectionText = "连接中",
                    connectedDeviceName = state.deviceName,
                    connectedDeviceAddress = state.address,
                    isScanning = false,
                    isReady = false
                )
            }
            LagunaBleConnectionState.DiscoveringServices -> _uiState.update {
                it.copy(connectionText = "发现服务中", isScanning = false, isReady = false)
            }
            LagunaBleConnectionState.EnablingNotify -> _uiState.update {
                it.copy(connectionText = "启用通知中", isScanning = false, isReady = false)
            }
            is LagunaBleConnectionState.Ready -> {
                _uiState.update {
                    it.copy(
                        connectionText = "已连接",
                        isReady = true,
                        isScanning = false,
                        connectedDeviceName = state.deviceName,
                        connectedDeviceAddress = state.address
                    )
                }
                // Query the device once per newly connected address
                if (autoQueriedAddress != state.address) {
                    // The address is stored before the queries start, so another Ready for it
                    // cannot start them again.
                    autoQueriedAddress = state.address
                    // Each query launches its own coroutine, so the three run at the same time and
                    // are not awaited in order here.
                    queryDeviceInfo()
                    queryFeatureInfo()
                    queryWorkState()
                }
            }
            is LagunaBleConnectionState.Disconnected -> _uiState.update {
                // A reason from the state is shown when present; otherwise a fixed text is used.
                it.copy(connectionText = state.reason ?: "已断开", isScanning = false, isReady = false)
            }
            is LagunaBleConnectionState.Failed -> {
                addError(state.message, state.cause)
                _uiState.update { it.copy(connectionText = "失败", isScanning = false, isReady = false) }
            }
        }
    }

    private fun handleBleEvent(event: LagunaBleEvent) {
        when (event) {
            is LagunaBleEvent.DeviceFound -> {
                // A device that yields no stable key is dropped from the list.
                val key = stableScanKey(event.device) ?: return
                val current = devicesByKey[key]
                devicesByKey[key] = current?.mergeWith(event.device) ?: event.device
                // The whole list is sorted again on each find: likely Laguna devices first, then
                // higher rssi, so -50 comes before -70.
                _uiState.update {
                    it.copy(
                        devices = devicesByKey.values.sortedWith(
                            compareByDescending<LagunaBleScanDevice> { candidate ->
                                candidate.isLikelyLagunaDevice
                            }.thenByDescending { candidate -> candidate.rssi }
                        )
                    )
                }
            }
            is LagunaBleEvent.GattProfileDiscovered -> {
                addLog(LagunaBleLogType.Rx, "GATT 服务列表", "", event.detail)
            }
            is LagunaBleEvent.RawNotification -> {
                addLog(LagunaBleLogType.Rx, "Notify 原始数据", event.packet.toHexString(), "")
            }
            is LagunaBleEvent.Notification -> {
                // The command is shown as two upper-case hex digits; command 10 becomes "a", is
                // padded to "0a", then shown as "0A".
                addLog(
                    LagunaBleLogType.Rx,
                    "通知解析 CMD 0x${event.command.toString(16).padStart(2, '0').uppercase(Locale.ROOT)}",
                    "",
                    runCatching {
                        // A parse failure leaves the detail empty instead of throwing out of the
                        // events collector.
                        parseNotificationSummary(event.command, event.packet)
                    }.getOrDefault("")
                )
                // State is updated after logging; commands 3 and 5 are only summarised, not
                // applied.
                applyNotification(event.command, event.packet)
            }
            is LagunaBleEvent.Error -> addError(event.message, event.cause)
        }
    }

    private fun applyNotification(command: Int, value: ByteArray) {
        // Parse failures and unknown commands are ignored silently, leaving the state as it was.
        runCatching {
            when (command) {
                1 -> {
                    _uiState.update { it.copy(deviceInfo = LagunaBleProtocol.parseDeviceInfo(value)) }
                }
                2 -> {
                    val feature = LagunaBleProtocol.parseFeatureInfo(value)
                    _uiState.update { it.copy(functions = feature.functions) }
                }
                4 -> {
                    _uiState.update { it.copy(workState = LagunaBleProtocol.parseWorkState(value)) }
                }
            }
        }
    }

    /**
     * Builds the log detail text: commands 3 and 5 are parsed as acknowledgements, and any other
     * command gives an empty string.
     */
    private fun parseNotificationSummary(command: Int, value: ByteArray): String {
        return when (command) {
            1 ->
                LagunaBleProtocol.parseDeviceInfo(value).summaryText()
            2 -> {
                // An empty function list joins to a blank string, which ifBlank replaces with a
                // fallback text.
                LagunaBleProtocol.parseFeatureInfo(value).functions.joinToString("；") { function ->
                    "功能${function.index} ${function.name} ${function.count}档"
                }.ifBlank { "无功能" }
            }
            4 ->
                LagunaBleProtocol.parseWorkState(value).summaryText()
            3,
            5 ->
                LagunaBleProtocol.parseAck(value).summaryText()
            else -> ""
        }
    }

    private fun addError(title: String, throwable: Throwable?) {
        // A null throwable or a null message both give an empty detail.
        addLog(LagunaBleLogType.Error, title, "", throwable?.message.orEmpty())
    }

    /**
     * The new entry goes to the front and take(300) cuts the tail, so with 300 entries the oldest
     * one is dropped.
     */
    private fun addLog(type: LagunaBleLogType, title: String, hex: String, detail: String) {
        nextLogId += 1
        val entry = LagunaBleLogEntry(
            id = nextLogId,
            time = timeFormat.format(Date()),
            type = type,
            title = title,
            hex = hex,
            detail = detail
        )
        // Newest first, keeping at most 300 entries
        _uiState.update { it.copy(logs = (listOf(entry) + it.logs).take(300)) }
    }

    override fun onCleared() {
        // The client is released before the base class clears the view model.
        bleClient.release()
        super.onCleared()
    }
}
