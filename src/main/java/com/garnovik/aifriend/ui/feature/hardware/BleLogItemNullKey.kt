package com.garnovik.aifriend.ui.feature.hardware

/**
 * Gives every entry a null key, so rows are identified by position.
 */
private object BleLogItemNullKey : (DingfuBleLogEntry) -> Any? {
    override fun invoke(item: DingfuBleLogEntry): Any? {
        return null
    }
}
