/*
 * Defines a row-scoped label composable for the voice call screen that draws bold white text.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable fun RowScope.VoiceCallExitLabel() {
    Text(
        text = "退出",
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}
