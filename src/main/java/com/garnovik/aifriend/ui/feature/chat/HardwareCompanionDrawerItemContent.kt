/*
 * Renders one hardware device row of a lazy list from a shared item list.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnovik.aifriend.data.model.HardwareDeviceItem

internal class HardwareCompanionDrawerItemContent(
    private val items: List<Any?>,
    private val onOpenDevice: (HardwareDeviceItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a HardwareDeviceItem, and the index must be within
        // items.
        val item = items[index] as HardwareDeviceItem
        // The open callback is bound to this row's item, so each row reports its own device.
        HardwareCompanionDrawerItem(
            item = item,
            onOpen = HardwareDeviceOpenAction(onOpenDevice, item),
        )
    }

}
