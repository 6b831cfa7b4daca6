/*
 * Turns a per-device content-type function into an index-based lookup by reading the device at
 * that list position.
 */
package com.garnovik.aifriend.ui.feature.hardware

import com.garnovik.aifriend.data.model.HardwareDeviceItem

class HardwareDeviceItemContentType(
    private val contentType: (HardwareDeviceItem) -> Any?,
    private val items: List<HardwareDeviceItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
