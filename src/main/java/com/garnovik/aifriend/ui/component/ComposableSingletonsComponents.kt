/*
 * Keeps three composable lambdas as values on one object, so each is built once and reused. The
 * two button labels take a RowScope receiver so they fit content slots laid out as a row. The
 * rules card takes no receiver and draws a rounded, translucent white panel with a bold heading
 * over the numbered credit rules.
 */
package com.garnovik.aifriend.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMuted

internal object ComposableSingletonsComponents {
  // Label of the "back" text button.
  val returnLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "返回",
      color = TextMuted,
    )
  }

  // Card explaining how credits are earned and spent.
  val rulesContent: @Composable () -> Unit = {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(Color.White.copy(alpha = 0.62f))
        .padding(14.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The card's modifiers run clip, then background, then padding, so the tint is cut to the
      // rounded corners and the 14dp inset falls inside it.
      Text(
        text = "资产规则：",
        color = TextMuted,
        fontWeight = FontWeight.Bold,
      )
      Spacer(modifier = Modifier.height(4.dp))
      // One string with line breaks puts all the numbered rules in a single Text, and its
      // lineHeight is taken from the theme's bodyMedium.
      Text(
        text = "1. 新用户注册可获得初始积分。\n2. 填写手机号注册可获得额外积分。\n3. 每发送一轮聊天消耗 1 积分。\n4. 积分用完后将无法继续聊天。",
        color = TextMuted,
        lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
      )
    }
  }

  // Label of the "close" text button.
  val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "关闭",
      color = PinkDeep,
    )
  }
}
