/*
 * Runs a BLE test screen: each user action launches a coroutine on viewModelScope that calls the
 * client, and the client's connectionState and events flows, collected from init, are folded into
 * one immutable UI state. Every change goes through _uiState.update with copy, so the screen
 * watches a single StateFlow that holds connection status, scan results, query texts and a capped
 * newest-first log. Scan results are merged per stable key in a private map and re-sorted on each
 * advertisement. Manufacturer data is logged only when it changes, and pressure packets are logged
 * at a limited rate. The continuous action loop lives in one Job field, and stopping or clearing
 * cancels it before the client is told to stop and is released.
 */
package com.garnovik.aifriend.ui.feature.hardware

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovik.aifriend.hardware.ble.DingfuBleClient
import com.garnovik.aifriend.hardware.ble.DingfuBleConnectionState
import com.garnovik.aifriend.hardware.ble.DingfuBleEvent
import com.garnovik.aifriend.hardware.ble.DingfuBleProtocol
import com.garnovik.aifriend.hardware.ble.DingfuBleScanDevice
import com.garnovik.aifriend.hardware.ble.DingfuBleUuids
import com.garnovik.aifriend.hardware.ble.toHexString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * BLE 测试页的 ViewModel：把用户操作转成 BLE 指令，并把底层事件转成可读日志和按钮状态。
 *
 * 职责：
 * - 负责用户操作触发、状态更新、日志格式化；
 * - BLE 协议和扫描交给 `DingfuBleClient` 与 `DingfuBleProtocol`。
 */
class DingfuBleTestViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The ViewModel only calls this client and observes its flows; the client is released in
     * onCleared.
     */
    private val bleClient = DingfuBleClient(application.applicationContext)
    /**
     * Formats the wall-clock time stamped on each log entry, down to milliseconds.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA)
    /**
     * Keyed by stableScanKey; each value is a merged snapshot of every advertisement seen for that
     * key. startScan clears it, so each scan begins empty.
     */
    private val devicesByAddress = mutableMapOf<String, DingfuBleScanDevice>()
    /**
     * For each device key, holds the "manufacturerId:hex" signatures already logged, so the same
     * payload is logged once per scan.
     */
    private val lastManufacturerLogByKey = mutableMapOf<String, Set<String>>()
    /**
     * Address of the last device whose Ready state triggered the automatic info queries; nothing
     * here resets it on disconnect.
     */
    private var autoQueriedAddress: String? = null
    /**
     * Set while the continuous action loop runs; toggleContinuousAction uses null versus non-null
     * as its on/off switch.
     */
    private var continuousActionJob: Job? = null
    /**
     * Epoch millis of the last logged pressure packet; it starts at 0, so the first packet is
     * always logged.
     */
    private var lastPressureLogAt = 0L
    /**
     * Incremented before use, so the first id is 1; ids keep rising for the ViewModel's life, even
     * after clearLogs.
     */
    private var nextLogId = 0L

    /**
     * The Bluetooth flag is read once here; refreshBluetoothState reads it again later.
     */
    private val _uiState = MutableStateFlow(DingfuBleTestUiState(isBluetoothEnabled = bleClient.isBluetoothEnabled()))
    val uiState: StateFlow<DingfuBleTestUiState> = _uiState.asStateFlow()

    init {
        // The two collectors run until viewModelScope is cancelled: connection states drive the
        // status fields, events drive the device list and the log.
        viewModelScope.launch {
            bleClient.connectionState.collect { handleConnectionState(it) }
        }
        viewModelScope.launch {
            bleClient.events.collect { handleBleEvent(it) }
        }
    }

    fun refreshBluetoothState() {
        _uiState.update { it.copy(isBluetoothEnabled = bleClient.isBluetoothEnabled()) }
    }

    fun startScan() {
        // Refreshing first keeps the UI flag consistent with the check that follows.
        refreshBluetoothState()
        if (!bleClient.isBluetoothEnabled()) {
            addLog(DingfuBleLogType.Error, "蓝牙未开启", message = "请先开启系统蓝牙")
            return
        }
        val context = getApplication<Application>().applicationContext
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            addLog(DingfuBleLogType.Error, "设备不支持 BLE", message = "当前手机未声明支持低功耗蓝牙")
            return
        }
        // The result only appears in the log text; the scan starts whether location is on or off.
        val locationServiceEnabled = isLocationEnabledCompat(context)

        // Clearing both maps resets merging and the manufacturer-data dedup, so payloads seen in
        // an earlier scan are logged again.
        devicesByAddress.clear()
        lastManufacturerLogByKey.clear()
        _uiState.update { it.copy(devices = emptyList()) }
        addLog(
            DingfuBleLogType.Tx,
            title = "开始扫描",
            message = "扫描全部 BLE 广播；定位服务=${if (locationServiceEnabled) "开启" else "关闭"}",
        )
        runCatching {
            // Stopping first replaces any scan already running; a failure from either call is
            // logged under the same title.
            bleClient.stopScan()
            bleClient.startScan(false, true)
        }.onFailure { throwable ->
            addError("开始扫描失败", throwable)
        }
        // Each call launches its own check. After 8 s it warns only if isScanning is still set and
        // no device has been listed, so a scan that ended or found something stays silent.
        viewModelScope.launch {
            delay(8_000)
            val state = _uiState.value
            if (state.isScanning && state.devices.isEmpty()) {
                addLog(
                    DingfuBleLogType.Error,
                    title = "扫描无结果",
                    message = "系统未返回任何 BLE 广播。请确认设备处于广播状态、已授权定位权限并开启系统定位；也可用 nRF Connect 交叉验证。",
                )
            }
        }
    }

    fun stopScan() {
        runCatching {
            bleClient.stopScan()
        }.onFailure { throwable ->
            addError("停止扫描失败", throwable)
        }
    }

    fun connect(device: DingfuBleScanDevice) {
        // Only the request is logged here; progress arrives later as connectionState values
        // handled by handleConnectionState.
        addLog(
            DingfuBleLogType.Tx,
            title = "连接设备",
            message = "${device.name ?: "未知设备"} ${device.address.orEmpty()}",
        )
        runCatching {
            bleClient.connect(device.bluetoothDevice)
        }.onFailure { throwable ->
            addError("连接失败", throwable)
        }
    }

    fun disconnect() {
        // The loop is cancelled first so it sends nothing after the disconnect. Each client call
        // has its own runCatching, so a failing stop still lets the disconnect run.
        stopContinuousAction()
        viewModelScope.launch {
            runCatching { bleClient.stopVibration() }
            runCatching { bleClient.disconnect() }
        }
    }

    fun queryDeviceInfo() {
        // The packet passed to runCommand is used only for the Tx log line; the client call inside
        // the block does the sending and parsing.
        runCommand("设备信息", DingfuBleProtocol.deviceInfoCommand()) {
            val info = bleClient.getDeviceInfo()
            _uiState.update {
                it.copy(deviceInfoText = "马达 ${info.motorCount} 个，固件 ${info.firmwareVersion}，电量 ${info.batteryLevel}%")
            }
        }
    }

    fun queryModeInfo() {
        runCommand("模式信息", DingfuBleProtocol.modeInfoCommand()) {
            val info = bleClient.getModeInfo()
            _uiState.update {
                // An adjustable flag appends a suffix; otherwise an empty string is appended, so
                // the text has no stray space.
                val vibrationStrength = if (info.vibrationStrengthAdjustable) " 可调强度" else ""
                val suctionStrength = if (info.suctionStrengthAdjustable) " 可调强度" else ""
                it.copy(
                    modeInfoText = "振动 ${info.vibrationModeCount} 档$vibrationStrength；吹吸 ${info.suctionModeCount} 档$suctionStrength",
                )
            }
        }
    }

    fun queryVibrationState() {
        runCommand("振动状态", DingfuBleProtocol.queryVibrationStateCommand()) {
            val state = bleClient.queryVibrationState()
            _uiState.update {
                it.copy(vibrationStateText = "马达 ${state.motorIndex}，模式 ${state.mode}，强度 ${state.strength}")
            }
        }
    }

    fun querySuctionState() {
        runCommand("吹吸状态", DingfuBleProtocol.querySuctionStateCommand()) {
            val state = bleClient.querySuctionState()
            _uiState.update {
                it.copy(suctionStateText = "${if (state.enabled) "开启" else "关闭"}，模式 ${state.mode}，强度 ${state.strength}")
            }
        }
    }

    fun setVibration(mode: Int, strength: Int) {
        // Nothing in the UI state changes here; the new vibration state appears only after
        // queryVibrationState.
        runCommand("发送振动", DingfuBleProtocol.vibrationCommand(mode = mode, strength = strength)) {
            bleClient.setVibration(mode, strength)
        }
    }

    fun stopVibration() {
        runCommand("停止振动", DingfuBleProtocol.stopVibrationCommand()) {
            bleClient.stopVibration()
            _uiState.update { it.copy(vibrationStateText = "已发送停止") }
        }
    }

    fun setSuction(enabled: Boolean, mode: Int) {
        runCommand("发送吹吸", DingfuBleProtocol.suctionCommand(enabled, mode)) {
            bleClient.setSuction(enabled, mode)
        }
    }

    fun sendActionOnce(strength: Int) {
        // Sends a single action packet; toggleContinuousAction repeats the same client call in a
        // loop.
        runCommand("动作一次", DingfuBleProtocol.actionCommand(strength)) {
            bleClient.setActionStrength(strength)
        }
    }

    fun toggleContinuousAction(strength: Int) {
        if (continuousActionJob != null) {
            stopContinuousAction()
            return
        }
        // Strength is fixed for the loop's whole life, so the packet is built once and logged on
        // each pass. Each pass logs, sends, then waits 120 ms, so the real period is 120 ms plus
        // the send time.
        val packet = DingfuBleProtocol.actionCommand(strength)
        continuousActionJob = viewModelScope.launch {
            // The flag is set inside the job, so it turns on only once the coroutine starts
            // running.
            _uiState.update { it.copy(continuousActionRunning = true) }
            while (true) {
                addLog(DingfuBleLogType.Tx, "连续动作", toHexString(packet), "120ms 间隔")
                runCatching {
                    bleClient.setActionStrength(strength)
                }.onFailure { throwable ->
                    // A stop cancels this job while a send waits; that ends the loop as no failure.
                    if (throwable is CancellationException) throw throwable
                    addError("连续动作失败", throwable)
                    // Calling stop from inside the job cancels this job and clears the field, so
                    // the next toggle starts a new loop; the return then leaves the loop.
                    stopContinuousAction()
                    return@launch
                }
                delay(120)
            }
        }
    }

    fun stopContinuousAction() {
        // With no job running, only the flag is reset.
        continuousActionJob?.cancel()
        continuousActionJob = null
        _uiState.update { it.copy(continuousActionRunning = false) }
    }

    fun clearLogs() {
        // Only the visible list is emptied; nextLogId keeps counting.
        _uiState.update { it.copy(logs = emptyList()) }
    }

    fun toggleDeviceFilter() {
        // Only the flag flips; the filtering itself is applied outside this ViewModel.
        _uiState.update { it.copy(showOnlyDingfuDevices = !it.showOnlyDingfuDevices) }
    }

    /**
     * Each call launches its own coroutine, so commands are not queued. In order it sets
     * busyCommand, logs the packet hex as Tx, runs the block and logs any failure as "<title> 失败".
     */
    private fun runCommand(
        title: String,
        packet: ByteArray,
        block: suspend () -> Unit,
    ) {
        // busyCommand is cleared whether the block succeeds or fails. With overlapping commands,
        // whichever finishes first clears it.
        viewModelScope.launch {
            _uiState.update { it.copy(busyCommand = title) }
            addLog(DingfuBleLogType.Tx, title, toHexString(packet))
            runCatching { block() }.onFailure { throwable -> addError("$title 失败", throwable) }
            _uiState.update { it.copy(busyCommand = null) }
        }
    }

    private fun handleConnectionState(state: DingfuBleConnectionState) {
        // Every branch sets isScanning and isReady explicitly, so no flag from an earlier state
        // survives a transition. Only Connecting and Ready write the device name and address; the
        // other states keep the last ones.
        when (state) {
            DingfuBleConnectionState.Idle -> _uiState.update {
                it.copy(connectionText = "未连接", isScanning = false, isReady = false)
            }

            DingfuBleConnectionState.Scanning -> _uiState.update {
                it.copy(connectionText = "扫描中", isScanning = true, isReady = false)
            }

            is DingfuBleConnectionState.Connecting -> _uiState.update {
                it.copy(
                    connectionText = "连接中",
                    isScanning = false,
                    isReady = false,
                    connectedDeviceName = state.deviceName,
                    connectedDeviceAddress = state.address,
                )
            }

            DingfuBleConnectionState.DiscoveringServices -> _uiState.update {
                it.copy(connectionText = "发现服务中", isScanning = false, isReady = false)
            }

            DingfuBleConnectionState.EnablingNotify -> _uiState.update {
                it.copy(connectionText = "启用通知中", isScanning = false, isReady = false)
            }

            is DingfuBleConnectionState.Ready -> {
                _uiState.update {
                    it.copy(
                        connectionText = "已连接",
                        isScanning = false,
                        isReady = true,
                        connectedDeviceName = state.deviceName,
                        connectedDeviceAddress = state.address,
                    )
                }
                // Example: Ready(A) runs both queries, a second Ready(A) skips them, and Ready(B)
                // runs them again. Because the field is never reset, reconnecting to A after B
                // runs them once more, but reconnecting to A straight after A does not.
                if (autoQueriedAddress != state.address) {
                    autoQueriedAddress = state.address
                    queryDeviceInfo()
                    queryModeInfo()
                }
            }

            is DingfuBleConnectionState.Disconnected -> {
                // A null reason falls back to the default disconnected text.
                val reason = state.reason ?: "已断开"
                _uiState.update {
                    it.copy(connectionText = reason, isScanning = false, isReady = false)
                }
            }

            is DingfuBleConnectionState.Failed -> {
                // Failures are logged and also reflected in the status text. isReady and
                // isScanning are both cleared.
                addError(state.message, state.cause)
                _uiState.update { it.copy(connectionText = "失败", isScanning = false, isReady = false) }
            }
        }
    }

    private fun handleBleEvent(event: DingfuBleEvent) {
        when (event) {
            is DingfuBleEvent.DeviceFound -> {
                val key = stableScanKey(event.device)
                // Advertisements with no stable key are dropped completely and are neither listed
                // nor logged.
                if (key != null) {
                    // A new advertisement is merged into the snapshot already stored, so fields
                    // seen earlier are kept as mergeWith decides.
                    val merged = devicesByAddress[key]?.mergeWith(event.device) ?: event.device
                    devicesByAddress[key] = merged
                    logManufacturerDataIfChanged(key, event.device)
                    // Devices that carry manufacturer data or advertise DingfuBleUuids.SERVICE
                    // come first, then the rest by RSSI, strongest first. Example: a(no data, -40)
                    // and b(service, -80) sort as b, a.
                    val devices = devicesByAddress.values.sortedWith(
                        compareByDescending<DingfuBleScanDevice> {
                            it.manufacturerData != null || it.serviceUuids.contains(DingfuBleUuids.SERVICE)
                        }.thenByDescending { it.rssi },
                    ).toList()
                    _uiState.update { it.copy(devices = devices) }
                }
            }

            is DingfuBleEvent.Notification -> {
                addLog(
                    DingfuBleLogType.Rx,
                    title = "通知 CMD 0x${event.command.toString(16).padStart(2, '0').uppercase()}",
                    hex = toHexString(event.packet),
                    message = parseNotificationDetail(event.command, event.packet),
                )
            }

            is DingfuBleEvent.PressureData -> {
                val now = System.currentTimeMillis()
                val hex = toHexString(event.packet)
                _uiState.update { it.copy(latestPressureHex = hex) }
                // latestPressureHex is updated on every packet, but a log entry is added at most once
                // per 200 ms. For example, packets at 0, 50 and 210 ms produce entries at 0 and
                // 210 only.
                if (now - lastPressureLogAt >= 200L) {
                    lastPressureLogAt = now
                    addLog(DingfuBleLogType.Pressure, "压力数据", hex)
                }
            }

            is DingfuBleEvent.Error -> {
                addError(event.message, event.cause)
            }
        }
    }

    private fun logManufacturerDataIfChanged(
        key: String,
        device: DingfuBleScanDevice,
    ) {
        // Devices with no raw manufacturer blocks log nothing and leave the stored signatures
        // unchanged.
        val rawBlocks = device.rawManufacturerData
        if (rawBlocks.isEmpty()) {
            return
        }
        val signatures = rawBlocks.map {
            "${it.manufacturerId}:${toHexString(it.data)}"
        }.toSet()
        val previous = lastManufacturerLogByKey[key].orEmpty()
        // Only signatures not seen before count. Example: previous {1:AA} and current {1:AA, 1:BB}
        // log only the BB block and store both.
        val added = signatures - previous
        if (added.isEmpty()) {
            return
        }
        // The set grows by union and is never replaced, so a payload that goes away and returns
        // later is not logged twice.
        lastManufacturerLogByKey[key] = previous + signatures
        rawBlocks.filter { "${it.manufacturerId}:${toHexString(it.data)}" in added }.forEach { block ->
            addLog(
                DingfuBleLogType.Rx,
                title = "Manufacturer data",
                hex = toHexString(block.data),
                message = "${logIdentity(device)} / ${
                    block.detailText(
                        device.manufacturerData,
                    )
                }",
            )
        }
    }

    private fun parseNotificationDetail(command: Int, packet: ByteArray): String {
        // Commands 0, 1, 7 and 9 are parsed into readable text. Any other command, or a parse that
        // throws, gives an empty detail.
        return runCatching {
            when (command) {
                0 -> {
                    val info = DingfuBleProtocol.parseDeviceInfo(packet)
                    "马达 ${info.motorCount}，固件 ${info.firmwareVersion}，电量 ${info.batteryLevel}%"
                }

                1 -> {
                    val state = DingfuBleProtocol.parseVibrationState(packet)
                    "马达 ${state.motorIndex}，模式 ${state.mode}，强度 ${state.strength}"
                }

                7 -> {
                    val state = DingfuBleProtocol.parseSuctionState(packet)
                    "${if (state.enabled) "开启" else "关闭"}，模式 ${state.mode}，强度 ${state.strength}"
                }

                9 -> {
                    val info = DingfuBleProtocol.parseModeInfo(packet)
                    "振动 ${info.vibrationModeCount}，吹吸 ${info.suctionModeCount}"
                }
                else -> ""
            }
        }.getOrDefault("")
    }

    private fun addError(title: String, throwable: Throwable?) {
        // A null throwable or a null message becomes an empty detail.
        addLog(DingfuBleLogType.Error, title, message = throwable?.message.orEmpty())
    }

    private fun addLog(
        type: DingfuBleLogType,
        title: String,
        hex: String = "",
        message: String = "",
    ) {
        val entry = DingfuBleLogEntry(
            id = ++nextLogId,
            time = timeFormat.format(Date()),
            type = type,
            title = title,
            hex = hex,
            detail = message,
        )
        // The newest entry goes first, and the list is cut to 300 entries, so the oldest ones are
        // dropped.
        _uiState.update { it.copy(logs = (listOf(entry) + it.logs).take(300)) }
    }

    override fun onCleared() {
        // The loop is cancelled before cleanup so it cannot send after the vibration stop.
        stopContinuousAction()
        // viewModelScope is already cancelled when onCleared runs, so the cleanup needs its own scope.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // Only the stop is wrapped, so release is still called when stopping vibration fails.
            runCatching { bleClient.stopVibration() }
            bleClient.release()
        }
        super.onCleared()
    }
}
