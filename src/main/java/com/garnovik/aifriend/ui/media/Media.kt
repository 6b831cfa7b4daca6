/*
 * Turns server media paths into absolute URLs and plays video on a TextureView inside Compose.
 * LoopingVideo resolves the URL through VideoFileCache, then builds a TextureView whose tag holds
 * a TextureVideoState. The surface listener, the update block and the private helpers all share
 * that state. When the surface appears or the playable URL changes, prepareTextureVideo replaces
 * the MediaPlayer, and once sizes are known applyVideoTransform scales the frame to cover or fit
 * the view. The state is released when the surface is destroyed or the view leaves composition.
 */
package com.garnovik.aifriend.ui.media

import android.graphics.Matrix
import com.garnovik.aifriend.BuildConfig
import android.net.Uri
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Null or blank input gives "", which callers treat as nothing to play, and http(s) URLs pass
 * through unchanged. Trimming the base's trailing slash means exactly one slash joins the parts:
 * base "B/" with "v.mp4" or "/v.mp4" both give "B/v.mp4".
 */
fun mediaUrl(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return ""
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    // Relative paths are resolved against the server of BuildConfig.API_BASE_URL
    val base = BuildConfig.API_BASE_URL.trimEnd('/')
    return if (value.startsWith("/")) "$base$value" else "$base/$value"
}

fun videoUrl(raw: String?): String {
    return mediaUrl(raw)
}

@Composable
fun LoopingVideo(
    url: String,
    modifier: Modifier = Modifier,
    muted: Boolean = true,
    autoPlay: Boolean = true,
    loop: Boolean = true,
    contentScale: VideoContentScale = VideoContentScale.Cover,
    onEnded: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val finalUrl = remember(url) { videoUrl(url) }
    // The state is keyed by finalUrl, so a new url resets it to "" and nothing is drawn until the
    // LaunchedEffect stores the resolved value.
    val playableUrl = remember(finalUrl) { mutableStateOf("") }
    LaunchedEffect(finalUrl) {
        playableUrl.value = VideoFileCache.resolve(context, finalUrl)
    }
    // While resolution is pending or yields blank, the AndroidView is left out of composition,
    // which runs its onRelease if it was shown before.
    if (playableUrl.value.isBlank()) return
    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            TextureView(viewContext).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                isOpaque = false
                // The tag carries the per-view state, and every callback casts it back, so nothing
                // else may be stored in it.
                tag = TextureVideoState(
                    muted = muted,
                    autoPlay = autoPlay,
                    loop = loop,
                    contentScale = contentScale,
                    onEnded = onEnded
                )
                surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
                        val state = tag as TextureVideoState
                        // Any earlier Surface is released before the new SurfaceTexture is
                        // wrapped, and the player is rebuilt to render onto it.
                        state.surface?.release()
                        state.surface = Surface(surface)
                        prepareTextureVideo(this@apply, state)
                    }

                    override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
                        val state = tag as TextureVideoState
                        applyVideoTransform(this@apply, state.videoWidth, state.videoHeight, state.contentScale)
                    }

                    // Returning true lets the TextureView free the SurfaceTexture itself once the
                    // player and surface are released.
                    override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
                        val state = tag as TextureVideoState
                        state.release()
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) = Unit
                }
            }
        },
        update = { view ->
            val state = view.tag as TextureVideoState
            if (state.muted != muted) {
                // Each setting is pushed to the player only when it differs from the stored value,
                // so recomposition does not restart or re-pause playback.
                state.muted = muted
                val volume = if (muted) 0f else 1f
                state.mediaPlayer?.setVolume(volume, volume)
            }
            state.onEnded = onEnded
            if (state.loop != loop) {
                state.loop = loop
                state.mediaPlayer?.isLooping = loop
            }
            if (state.autoPlay != autoPlay) {
                state.autoPlay = autoPlay
                if (autoPlay) state.mediaPlayer?.start() else state.mediaPlayer?.pause()
            }
            if (state.contentScale != contentScale) {
                state.contentScale = contentScale
                applyVideoTransform(view, state.videoWidth, state.videoHeight, state.contentScale)
            }
            if (state.url != playableUrl.value) {
                state.url = playableUrl.value
                if (view.isAvailable) {
                    if (state.surface == null) state.surface = Surface(view.surfaceTexture)
                    prepareTextureVideo(view, state)
                }
            }
        },
        onRelease = { view ->
            (view.tag as? TextureVideoState)?.release()
        }
    )
}

/**
 * Does nothing unless both a surface and a non-blank URL exist. The old player is stopped inside
 * runCatching because stop throws in some player states.
 */
private fun prepareTextureVideo(view: TextureView, state: TextureVideoState) {
    val surface = state.surface ?: return
    val targetUrl = state.url.ifBlank { return }
    state.mediaPlayer?.let {
        runCatching { it.stop() }
        it.release()
    }
    // Zero sizes make applyVideoTransform a no-op until the new video reports its dimensions.
    state.videoWidth = 0
    state.videoHeight = 0
    val newPlayer = android.media.MediaPlayer()
    // If any setup step throws, the new player is released and mediaPlayer becomes null.
    state.mediaPlayer = runCatching {
        newPlayer.apply {
            setDataSource(view.context, Uri.parse(targetUrl))
            setSurface(surface)
            isLooping = state.loop
            setOnPreparedListener { player ->
                state.videoWidth = player.videoWidth
                state.videoHeight = player.videoHeight
                applyVideoTransform(view, state.videoWidth, state.videoHeight, state.contentScale)
                val volume = if (state.muted) 0f else 1f
                player.setVolume(volume, volume)
                // Without autoplay the player seeks to 1 ms instead of starting, and a failed seek
                // is ignored.
                if (state.autoPlay) player.start() else runCatching { player.seekTo(1) }
            }
            setOnCompletionListener {
                state.onEnded?.invoke()
            }
            setOnVideoSizeChangedListener { _, width, height ->
                state.videoWidth = width
                state.videoHeight = height
                applyVideoTransform(view, width, height, state.contentScale)
            }
            prepareAsync()
        }
    }.onFailure { newPlayer.release() }.getOrNull()
}

/**
 * The TextureView stretches video to its bounds, so each axis is scaled from view size to rendered
 * size and then centred. For a 1000x500 view and 1920x1080 video, Cover gives 1000x562.5, scale
 * (1, 1.125) and translate (0, -31.25), cropping top and bottom. Fit gives about 888.9x500 and
 * translate (55.6, 0). Any value other than Cover is treated as fit.
 */
private fun applyVideoTransform(view: TextureView, videoWidth: Int, videoHeight: Int, contentScale: VideoContentScale) {
    val viewWidth = view.width.toFloat()
    val viewHeight = view.height.toFloat()
    if (viewWidth <= 0f || viewHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return
    val fit = minOf(viewWidth / videoWidth, viewHeight / videoHeight)
    val fill = maxOf(viewWidth / videoWidth, viewHeight / videoHeight)
    val scale = if (contentScale == VideoContentScale.Cover) fill else fit
    val renderedWidth = videoWidth * scale
    val renderedHeight = videoHeight * scale
    val translateX = (viewWidth - renderedWidth) / 2f
    val translateY = (viewHeight - renderedHeight) / 2f
    view.setTransform(
        Matrix().apply {
            setScale(renderedWidth / viewWidth, renderedHeight / viewHeight)
            postTranslate(translateX, translateY)
        }
    )
}
