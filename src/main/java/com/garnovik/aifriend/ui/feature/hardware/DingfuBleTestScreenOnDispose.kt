/*
 * On disposal of its effect, stops the view model's continuous action first and then its scan.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.runtime.DisposableEffectResult

internal class DingfuBleTestScreenOnDispose(
    private val viewModel: DingfuBleTestViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopContinuousAction()
        viewModel.stopScan()
    }
}
