/*
 * Builds the sections of an app-download page as composable lambdas that run inside a column.
 * appPageContent puts them together: the QR placeholder is wrapped in CardBlock, the platform
 * buttons and the feature list each go in a SettingsSection, and two centered info lines follow.
 * Nothing here holds state.
 */
package com.garnovik.aifriend.ui.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garnovik.aifriend.ui.component.CardBlock
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted

internal object ComposableSingletonsSettingsScreens {

    /**
     * Centering uses ColumnScope.align, so this needs a Column parent. The 190dp box shows only
     * two text lines, not an actual code image.
     */
    val qrCodeContent: @Composable ColumnScope.() -> Unit = {
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(190.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFFAFAFA)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("扫描二维码", color = TextMuted)
                Text("下载 AI Couple", color = TextMuted)
            }
        }
    }

    /**
     * Buttons appear in this order, and each PlatformButton gets a label, a description and an
     * accent color.
     */
    val platformButtons: @Composable ColumnScope.() -> Unit = {
        PlatformButton("iOS", "iOS App Store", PinkDeep)
        PlatformButton("安卓", "Android 应用", Color(0xFF7CA777))
        PlatformButton("APK", "直接下载 APK", Color(0xFFF2B3A3))
    }

    val appFeatures: @Composable ColumnScope.() -> Unit = {
        listOf("语音聊天支持", "TTS 语音播放", "原生应用体验", "推送通知", "离线缓存", "生物识别认证", "高清视频播放").forEach {
            // Each label has 4dp of padding above and below, so adjacent items end up 8dp apart.
            Text(it, Modifier.padding(vertical = 4.dp), color = TextMain)
        }
    }

    /**
     * fillMaxWidth lets the last two texts center across the full column, since TextAlign.Center
     * only centers within a Text's own width.
     */
    val appPageContent: @Composable ColumnScope.() -> Unit = {
        CardBlock { qrCodeContent() }
        SettingsSection("选择你的平台") { platformButtons() }
        SettingsSection("APP 功能") { appFeatures() }
        Text("最新版本：v1.0.0", Modifier.fillMaxWidth(), color = TextMuted, textAlign = TextAlign.Center)
        Text("文件大小：约 120 MB", Modifier.fillMaxWidth(), color = TextMuted, textAlign = TextAlign.Center)
    }
}
