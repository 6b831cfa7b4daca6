/*
 * Enumerates five log categories, each carrying a display label string.
 */
package com.garnovik.aifriend.ui.feature.hardware

enum class DingfuBleLogType(val label: String) {
    All("全部"),
    Tx("TX"),
    Rx("RX"),
    Pressure("压力"),
    Error("错误"),
}
