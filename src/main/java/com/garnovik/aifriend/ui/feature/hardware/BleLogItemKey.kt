/*
 * Turns a per-entry key lambda into an index-based key lookup over the list.
 */
package com.garnovik.aifriend.ui.feature.hardware

internal class BleLogItemKey(
    private val key: (DingfuBleLogEntry) -> Any,
    private val items: List<DingfuBleLogEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
