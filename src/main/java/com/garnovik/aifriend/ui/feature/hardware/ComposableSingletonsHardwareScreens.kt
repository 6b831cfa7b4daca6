/*
 * Defines two row-scoped label composables for the hardware screens. Both draw the same white
 * text, with identical content.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable fun RowScope.HardwareBackLabel() {
    Text(
        text = "返回",
        color = Color.White,
    )
}

@Composable fun RowScope.HardwareBackLabelSecond() {
    Text(
        text = "返回",
        color = Color.White,
    )
}
