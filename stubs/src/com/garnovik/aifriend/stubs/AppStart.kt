/*
 * The host's part of the start. There is no device here: Robolectric hosts MainActivity. This runs
 * the stand-in backend in-process, launches MainActivity against it, lets it settle, writes a
 * screenshot (PixelCopy of the window; -Dapp.start.shot=FILE, default target/app-start.png) and
 * prints the texts on screen. Run it with:
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.garnovik.aifriend.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.garnovik.aifriend.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInBackend.shared.log("backend at ${StandInBackend.shared.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val everything = SemanticsMatcher("any node") { true }
            fun texts() = compose.onAllNodes(everything, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            // Settled: the start has left its loading screen and something is written on screen.
            compose.waitUntil(30_000) { texts().isNotEmpty() && "正在启动" !in texts() }
            compose.waitForIdle()

            val shot = File(System.getProperty("app.start.shot", "target/app-start.png")).absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                var result = -1
                PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
                shot.parentFile?.mkdirs()
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $shot")
            println("On screen:")
            texts().forEach { println("  $it") }
        }
    }
}
