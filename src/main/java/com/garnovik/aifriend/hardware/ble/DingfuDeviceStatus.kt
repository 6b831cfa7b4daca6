/*
 * Turns a state reply's status byte into a labelled status; fromCode gives Unknown for any
 * unlisted code.
 */
package com.garnovik.aifriend.hardware.ble

enum class DingfuDeviceStatus(
    val code: Int,
    val label: String,
) {
    Idle(0, "待机"),
    Working(1, "工作中"),
    Charging(2, "充电中"),
    Fault(3, "故障"),
    Unknown(0xFF, "未知"),
    ;

    companion object {
        fun fromCode(code: Int): DingfuDeviceStatus = entries.firstOrNull { it.code == code } ?: Unknown
    }
}
