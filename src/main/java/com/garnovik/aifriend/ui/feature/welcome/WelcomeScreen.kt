/*
 * WelcomeScreen shows a two-stage welcome page driven by one saved `started` flag. Before the
 * first tap it shows the bubble hero and greeting. After the first tap it plays a looping video
 * under a gradient. The bottom button only calls `onEnter` once that flag is set.
 */
package com.garnovik.aifriend.ui.feature.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garnovik.aifriend.ui.component.AppBackdrop
import com.garnovik.aifriend.ui.component.PrimaryPillButton
import com.garnovik.aifriend.ui.design.SurfaceBg
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.media.LoopingVideo

@Composable
fun WelcomeScreen(onEnter: () -> Unit) {
    // rememberSaveable keeps the stage across configuration changes, so a rotation does not send
    // the user back to the hero.
    var started by rememberSaveable { mutableStateOf(false) }
    AppBackdrop(withBottomFade = true) {
        // A tap anywhere in the box switches to the video stage, but only the button can call
        // `onEnter`. The clickable comes before padding, so the padded margin is tappable too.
        Box(Modifier.fillMaxSize().clickable { started = true }.padding(22.dp), contentAlignment = Alignment.Center) {
            if (started) {
                // The video is composed only after the first tap, so it is not loaded while the
                // hero is shown.
                LoopingVideo("/videos/welcome-bg.mp4", Modifier.fillMaxSize().clip(RoundedCornerShape(28.dp)), autoPlay = true)
                // matchParentSize lays this gradient exactly over the video. Its alpha goes from
                // 0.18 at the top to 0.04 in the middle and 0.82 at the bottom, so the lower area
                // behind the button is the most covered.
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(SurfaceBg.copy(alpha = 0.18f), SurfaceBg.copy(alpha = 0.04f), SurfaceBg.copy(alpha = 0.82f)))))
            }
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(if (started) 380.dp else 62.dp))
                if (!started) {
                    BubbleHero()
                    Spacer(Modifier.height(28.dp))
                    Text("欢迎来到您的专属陪伴空间", color = TextMain, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                }
                // The weighted spacer takes all leftover height, which keeps the button at the
                // bottom of the column in both stages.
                Spacer(Modifier.weight(1f))
                // The first press starts the intro video; the next one leaves the screen.
                PrimaryPillButton(text = "进入角色选择", onClick = { if (started) onEnter() else started = true })
            }
        }
    }
}

@Composable
fun BubbleHero() {
    // The 280 dp circle uses a radial gradient that fades from white through pink to transparent
    // at its edge.
    Box(Modifier.size(280.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Color.White, Color(0xFFF4DDE2), Color.Transparent))), contentAlignment = Alignment.TopStart) {
        // Six bubbles are placed by alignment inside the circle, with diameters from 42 to 82 dp.
        listOf(Alignment.TopStart to 42.dp, Alignment.TopEnd to 82.dp, Alignment.Center to 62.dp, Alignment.BottomStart to 62.dp, Alignment.CenterEnd to 42.dp, Alignment.BottomCenter to 42.dp).forEach { (alignment, size) ->
            Box(Modifier.align(alignment).size(size).clip(CircleShape).background(Color.White.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                // The bubbles have no click handler, so a tap on them reaches the clickable box in
                // WelcomeScreen and starts the video.
                Text("摸摸我", color = Color(0xFFD59BA8), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            }
        }
    }
}
