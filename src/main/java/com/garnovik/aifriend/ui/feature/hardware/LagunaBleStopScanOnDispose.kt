package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.runtime.DisposableEffectResult

// Stops the BLE scan when the screen leaves the composition.
internal class LagunaBleStopScanOnDispose(
    private val viewModel: LagunaBleTestViewModel,
) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, before running the effect again.
     */
    override fun dispose() {
        viewModel.stopScan()
    }
}
