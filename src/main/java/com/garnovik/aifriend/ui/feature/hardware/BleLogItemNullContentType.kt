package com.garnovik.aifriend.ui.feature.hardware

/**
 * Gives every entry a null content type, so all rows share one.
 */
internal object BleLogItemNullContentType : (DingfuBleLogEntry) -> Any? {
    override fun invoke(item: DingfuBleLogEntry): Any? {
        return null
    }
}
