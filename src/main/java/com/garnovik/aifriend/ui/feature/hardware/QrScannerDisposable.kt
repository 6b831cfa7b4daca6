/*
 * Releases the barcode scanner and its executor when the effect leaves the composition; shutdown
 * lets queued tasks finish but accepts no new ones.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class QrScannerDisposable(
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.close()
        executor.shutdown()
    }
}
