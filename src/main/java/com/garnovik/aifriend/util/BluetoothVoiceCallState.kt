/*
 * Exposes the current input-device label as Compose state; only this module can update it, through
 * onScoStateChanged.
 */
package com.garnovik.aifriend.util

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BluetoothVoiceCallState internal constructor(
    val manager: BluetoothAudioManager,
    val btPermissionLauncher: ActivityResultLauncher<String>,
) {
    /**
     * Empty until the first SCO state emission.
     */
    var inputDeviceLabel by mutableStateOf("")
        internal set

    internal fun onScoStateChanged() {
        inputDeviceLabel = manager.getCurrentInputDeviceLabel()
    }
}
