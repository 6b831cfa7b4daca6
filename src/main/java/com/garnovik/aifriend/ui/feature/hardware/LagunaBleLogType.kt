/*
 * Kinds of BLE log entry, each paired with a display label.
 */
package com.garnovik.aifriend.ui.feature.hardware

enum class LagunaBleLogType(
    val label: String,
) {
    All("全部"),
    Tx("TX"),
    Rx("RX"),
    Error("错误"),
}
