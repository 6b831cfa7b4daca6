/*
 * Renders a stateless selection screen that lists BLE protocol test entries as tappable cards and
 * passes taps to callbacks supplied by the caller. The back arrow calls onBack, and each card's
 * onClick is wired directly to onOpenDingfu or onOpenLaguna, so the caller decides all navigation.
 * BleProtocolOptionCard draws one card and derives its colors and trailing tag from its enabled
 * flag.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted

/**
 * 蓝牙协议设备列表。
 *
 * 这里是进入具体协议设备页的统一入口。
 */
@Composable
fun BleTestDeviceSelectScreen(
    onBack: () -> Unit,
    onOpenDingfu: () -> Unit,
    onOpenLaguna: () -> Unit,
) {
    // The 24dp horizontal padding applies to everything inside, so the header, subtitle and cards
    // share the same side margins.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F3F4))
                .padding(horizontal = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This fixed 42dp box is the back tap target, and the whole box is clickable, not
                // just the arrow glyph.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = "‹",
                        color = Color(0xFF4F4149),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
                // weight(1f) gives the title all the width left between the back box and the
                // trailing spacer.
                Text(
                    text = "蓝牙协议设备列表",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF4F4149),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // This spacer matches the 42dp back box on the left, so the centered title sits at
                // the true center of the row instead of being shifted right.
                Spacer(modifier = Modifier.size(42.dp))
            }

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "选择要测试的设备协议",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(modifier = Modifier.height(14.dp))

            // spacedBy(12.dp) puts 12dp only between cards, not before the first or after the
            // last.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BleProtocolOptionCard(
                    title = "鼎富设备协议",
                    description = "进入当前 BLE 扫描、连接、指令和日志测试页面",
                    enabled = true,
                    onClick = onOpenDingfu,
                )
                // Both cards pass enabled = true, so each shows the "进入" tag and responds to taps.
                BleProtocolOptionCard(
                    title = "HY设备测试",
                    description = "测试 HY106 / BAE0 协议设备，支持读取信息、功能、状态和控制指令",
                    enabled = true,
                    onClick = onOpenLaguna,
                )
            }
        }
    }
}

@Composable
private fun BleProtocolOptionCard(
    title: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When disabled, the title falls back to TextMuted, the description drops to 70% alpha of
    // TextMuted and the tag to 50%. When enabled, the card uses TextMain, TextMuted and PinkDeep.
    val titleColor = if (enabled) TextMain else TextMuted
    val descColor = if (enabled) TextMuted else TextMuted.copy(alpha = 0.7f)
    val tagColor = if (enabled) PinkDeep else TextMuted.copy(alpha = 0.5f)

    // The modifier order matters. clip comes before background so the white fill gets rounded
    // corners, and clickable comes before padding so the tap area and ripple cover the padding
    // too. With enabled = false, clickable ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the trailing tag, so a long
        // description wraps instead of pushing the tag off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = titleColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = description,
                color = descColor,
                lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The tag reads "进入" when enabled and "待接入" when disabled, matching the dimmed colors
        // above.
        Text(
            text = if (enabled) "进入" else "待接入",
            color = tagColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
