package com.garnovik.aifriend.hardware.ble

/** 设备上行通知事件。 */
sealed interface DingfuBleEvent {
    /** 指令通知：command 为指令号，packet 是完整帧字节。 */
    data class Notification(val command: Int, val packet: ByteArray) : DingfuBleEvent

    /** 压力数据通知。 */
    data class PressureData(val packet: ByteArray) : DingfuBleEvent

    /** 扫描中发现设备。 */
    data class DeviceFound(val device: DingfuBleScanDevice) : DingfuBleEvent

    /** 错误事件。 */
    data class Error(val message: String, val cause: Throwable? = null) : DingfuBleEvent
}
