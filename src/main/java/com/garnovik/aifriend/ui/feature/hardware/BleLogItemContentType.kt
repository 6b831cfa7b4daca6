/*
 * Adapts a per-entry content-type lambda into an index-based lookup for lazy lists.
 */
package com.garnovik.aifriend.ui.feature.hardware

internal class BleLogItemContentType(
    private val contentType: (DingfuBleLogEntry) -> Any?,
    private val items: List<DingfuBleLogEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
