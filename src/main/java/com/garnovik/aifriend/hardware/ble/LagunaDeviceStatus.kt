/*
 * Maps the status byte of a work-state frame to a named state with a display label; fromCode
 * returns Unknown for any code without an entry, such as 7.
 */
package com.garnovik.aifriend.hardware.ble

enum class LagunaDeviceStatus(
    val code: Int,
    val label: String,
) {
    PoweredOff(0, "关机"),
    Working(1, "工作"),
    Charging(2, "充电"),
    FullyCharged(3, "充满电"),
    Unknown(0xFF, "未知"),
    ;

    companion object {
        fun fromCode(code: Int): LagunaDeviceStatus {
            return entries.firstOrNull { it.code == code } ?: Unknown
        }
    }
}
