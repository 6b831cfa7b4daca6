/*
 * Suspending invoke operator that forwards each call to the view model's loadHardwareDevices.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LoadHardwareDevicesLambda(private val viewModel: AIFriendViewModel) {
    suspend operator fun invoke() {
        viewModel.loadHardwareDevices()
    }
}
