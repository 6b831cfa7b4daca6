/*
 * Immutable snapshot of the BLE test screen, combining connection status, scan results, device
 * data and the log list. Every field has a default, so a no-argument instance describes an idle,
 * unconnected screen with nothing scanned or logged.
 */
package com.garnovik.aifriend.ui.feature.hardware

import com.garnovik.aifriend.hardware.ble.LagunaBleScanDevice
import com.garnovik.aifriend.hardware.ble.LagunaDeviceFunction
import com.garnovik.aifriend.hardware.ble.LagunaDeviceInfo
import com.garnovik.aifriend.hardware.ble.LagunaWorkState

/**
 * Device fields start null or empty. Because every property is a read-only val, any change means
 * building a new instance, for example with copy.
 */
data class LagunaBleTestUiState(
    val isBluetoothEnabled: Boolean = false,
    val connectionText: String = "未连接",
    val isScanning: Boolean = false,
    val isReady: Boolean = false,
    val connectedDeviceName: String? = null,
    val connectedDeviceAddress: String? = null,
    val devices: List<LagunaBleScanDevice> = emptyList(),
    val deviceInfo: LagunaDeviceInfo? = null,
    val functions: List<LagunaDeviceFunction> = emptyList(),
    val workState: LagunaWorkState? = null,
    val busyCommand: String? = null,
    val logs: List<LagunaBleLogEntry> = emptyList(),
)
