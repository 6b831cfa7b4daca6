/*
 * Exposes loadHardwareDevices as a zero-argument function bound to one view model, so a screen can
 * trigger the device list load as a plain callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadHardwareDevicesReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AIFriendViewModel::class.java,
        "loadHardwareDevices",
        "loadHardwareDevices()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AIFriendViewModel).loadHardwareDevices()
    }
}
