package com.garnovik.aifriend.hardware.ble

/**
 * BLE 长连接状态。
 */
sealed interface DingfuBleConnectionState {
    /** 未扫描、未连接。 */
    data object Idle : DingfuBleConnectionState

    /** 正在扫描设备。 */
    data object Scanning : DingfuBleConnectionState

    /** GATT 连接建立中。 */
    data class Connecting(val deviceName: String?, val address: String?) : DingfuBleConnectionState

    /** 正在发现 GATT 服务。 */
    data object DiscoveringServices : DingfuBleConnectionState

    /** 准备就绪。 */
    data class Ready(val deviceName: String?, val address: String?) : DingfuBleConnectionState

    /** 连接已断开，可附带原因。 */
    data class Disconnected(val reason: String? = null) : DingfuBleConnectionState

    /** 连接失败。 */
    data class Failed(val message: String, val cause: Throwable? = null) : DingfuBleConnectionState

    /** 正在启用通知。 */
    data object EnablingNotify : DingfuBleConnectionState
}
