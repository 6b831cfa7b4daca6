/*
 * Mutable per-view video state: playback options plus the MediaPlayer, Surface and video size it
 * owns, all cleared by release().
 */
package com.garnovik.aifriend.ui.media

import android.media.MediaPlayer
import android.view.Surface

internal class TextureVideoState(
    var url: String = "",
    var muted: Boolean = true,
    var autoPlay: Boolean = true,
    var loop: Boolean = true,
    var contentScale: VideoContentScale = VideoContentScale.Cover,
    var onEnded: (() -> Unit)? = null,
    var mediaPlayer: MediaPlayer? = null,
    var surface: Surface? = null,
    var videoWidth: Int = 0,
    var videoHeight: Int = 0,
) {
    fun release() {
        mediaPlayer?.apply {
            // stop() throws if the player was never started or prepared, so its failure is ignored
            // and release() still runs.
            runCatching { stop() }
            release()
        }
        mediaPlayer = null
        surface?.release()
        surface = null
        videoWidth = 0
        videoHeight = 0
    }
}
