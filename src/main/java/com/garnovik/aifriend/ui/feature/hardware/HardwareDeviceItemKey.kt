/*
 * Turns a per-device key function into an index-based one; an index outside items throws.
 */
package com.garnovik.aifriend.ui.feature.hardware

import com.garnovik.aifriend.data.model.HardwareDeviceItem

class HardwareDeviceItemKey(
    private val key: (HardwareDeviceItem) -> Any,
    private val items: List<HardwareDeviceItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
