/*
 * Keeps two fixed row-scoped composable lambdas for the voice call screen, a keyboard icon for
 * going back to chat and a bold retry label, built once so callers reuse the same instances.
 */
package com.garnovik.aifriend.ui.feature.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnovik.aifriend.ui.component.AssetIcon
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.WebAssetRefs

object ComposableSingletonsVoiceCallScreen {
  internal val backToChatIcon: @Composable (RowScope.() -> Unit) = @Composable {
    // Screen readers announce the content description, and the icon is fixed at 24 dp.
    AssetIcon(
        assetPath = WebAssetRefs.Icons.Keyboard,
        contentDescription = "返回聊天",
        modifier = Modifier.size(24.dp)
    )
  }

  internal val retryLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "重试", color = PinkDeep, fontWeight = FontWeight.Bold)
  }
}
