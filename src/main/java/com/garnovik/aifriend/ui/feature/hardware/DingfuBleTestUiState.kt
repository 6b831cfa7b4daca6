/*
 * Holds the immutable state of a BLE test screen: Bluetooth and connection status, scan results,
 * query result texts, running command flags and log entries.
 */
package com.garnovik.aifriend.ui.feature.hardware

import com.garnovik.aifriend.hardware.ble.DingfuBleScanDevice

/**
 * Every field has a default, so a call with no arguments gives the initial state: disconnected,
 * not scanning, no devices and no logs, with text fields showing placeholder labels instead of
 * null.
 */
data class DingfuBleTestUiState(
    val isBluetoothEnabled: Boolean = false,
    val connectionText: String = "未连接",
    val isScanning: Boolean = false,
    val isReady: Boolean = false,
    val connectedDeviceName: String? = null,
    val connectedDeviceAddress: String? = null,
    val devices: List<DingfuBleScanDevice> = emptyList(),
    val deviceInfoText: String = "未查询",
    val modeInfoText: String = "未查询",
    val vibrationStateText: String = "未查询",
    val suctionStateText: String = "未查询",
    val latestPressureHex: String = "暂无",
    val continuousActionRunning: Boolean = false,
    val busyCommand: String? = null,
    val showOnlyDingfuDevices: Boolean = false,
    val logs: List<DingfuBleLogEntry> = emptyList(),
)
