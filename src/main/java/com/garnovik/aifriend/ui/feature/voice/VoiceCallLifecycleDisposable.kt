/*
 * Unregisters the given observer from the owner's lifecycle when Compose disposes the effect, so
 * lifecycle events stop reaching it once the call screen leaves composition.
 */
package com.garnovik.aifriend.ui.feature.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VoiceCallLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
