/*
 * When the composable effect is disposed, stops the voice player and then releases it.
 */
package com.garnovik.aifriend.ui.feature.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class VoiceMessageBubbleDisposable(
    private val scope: DisposableEffectScope,
    private val mediaPlayer: MediaPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        // Stopping can throw if the player is in the wrong state; runCatching keeps that from
        // skipping release.
        runCatching { mediaPlayer.stop() }
        // After release, the player must not be used again.
        mediaPlayer.release()
    }

}
