/*
 * Renders the device card at one list position, derives its connecting, deleting and action-menu
 * flags by matching device IDs, and routes card events to shared state or callbacks.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garnovik.aifriend.data.model.HardwareDeviceItem

@Composable
fun LazyItemScope.HardwareDeviceListItem(
    index: Int,
    items: List<HardwareDeviceItem>,
    connectingDeviceId: Long?,
    deletingDeviceId: Long?,
    onEditDevice: (HardwareDeviceItem) -> Unit,
    onOpenDevice: (HardwareDeviceItem) -> Unit,
    actionDeviceId: MutableState<Long?>,
    pendingDeleteDevice: MutableState<HardwareDeviceItem?>,
) {
    val device = items[index]
    // actionDeviceId holds one ID, so at most one card shows its actions, and tapping that card
    // again clears it. Edit and delete hide the actions first, and delete only records the device
    // in pendingDeleteDevice.
    HardwareDeviceCard(
        device = device,
        isConnecting = connectingDeviceId == device.deviceId,
        isDeleting = deletingDeviceId == device.deviceId,
        isActionVisible = actionDeviceId.value == device.deviceId,
        onToggleActions = {
            actionDeviceId.value = if (actionDeviceId.value == device.deviceId) null else device.deviceId
        },
        onEdit = {
            actionDeviceId.value = null
            onEditDevice(device)
        },
        onDelete = {
            actionDeviceId.value = null
            pendingDeleteDevice.value = device
        },
        onClick = {
            onOpenDevice(device)
        },
    )
}
