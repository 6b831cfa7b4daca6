/*
 * Calls onLoadHardwareDevices only when the hardware panel state is currently true, and otherwise
 * does nothing.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.runtime.MutableState

internal suspend fun loadHardwareDevicesIfOpen(onLoadHardwareDevices: () -> Unit, hardwarePanelOpenDelegate: MutableState<Boolean>) {
    if (hardwarePanelOpenDelegate.value) onLoadHardwareDevices()
}
