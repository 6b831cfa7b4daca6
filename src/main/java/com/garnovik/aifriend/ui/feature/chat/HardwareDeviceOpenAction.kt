/*
 * Binds one hardware device to the open callback as a no-argument action, so invoking it passes
 * that device to onOpenDevice.
 */
package com.garnovik.aifriend.ui.feature.chat

import com.garnovik.aifriend.data.model.HardwareDeviceItem

internal class HardwareDeviceOpenAction(
    private val onOpenDevice: (HardwareDeviceItem) -> Unit,
    private val device: HardwareDeviceItem,
) : () -> Unit {
    override fun invoke() {
        onOpenDevice(device)
    }
}
