package com.garnovik.aifriend.ui.feature.hardware

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garnovik.aifriend.ui.media.LoopingVideo
import com.garnovik.aifriend.ui.media.VideoContentScale

private const val TAG = "HardwareVoice"

/**
 * Full-screen transition video shown before the voice call.
 *
 * Plays [videoUrl] once, muted, cropped to fill the screen
 * (`VideoContentScale.Cover`) on a black background.
 *
 * Both completion paths land on [onComplete]:
 *  1. The video reaches its natural end — auto-advance to voice.
 *  2. The user taps anywhere on the screen before the video ends — short-circuit.
 */
@Composable
fun HardwareTransitionScreen(
    videoUrl: String,
    onComplete: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on onComplete so the handler keeps one identity across recompositions but still picks
    // up a new callback from the caller.
    val skip = remember(onComplete) {
        {
            Log.d(TAG, "[transition] user skipped to voice call")
            onComplete()
        }
    }
    // Clickable with no indication, so a tap anywhere skips without drawing a ripple over the
    // video.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = skip,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed like skip; kept separate so the log shows which path ended the transition.
        val videoDone = remember(onComplete) {
            {
                Log.d(TAG, "[transition] video ended naturally → voice call")
                onComplete()
            }
        }
        LoopingVideo(
            url = videoUrl,
            modifier = Modifier.fillMaxSize(),
            loop = false,
            muted = true,
            contentScale = VideoContentScale.Cover,
            onEnded = videoDone,
        )
    }
}
