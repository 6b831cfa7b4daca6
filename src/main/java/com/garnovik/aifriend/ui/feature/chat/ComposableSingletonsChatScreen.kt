/*
 * Defines two lazy-list item composables for the chat screen. One shows a prompt line in muted
 * color, centered across the full width; the other shows a ChatBubble built from fixed constant
 * arguments.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.garnovik.aifriend.ui.design.TextMuted

@Composable fun LazyItemScope.ChatEmptyPromptItem() {
    Text(
        text = "和 TA 说说话吧~",
        modifier = Modifier.fillMaxWidth(),
        color = TextMuted,
        textAlign = TextAlign.Center,
    )
}

@Composable fun LazyItemScope.ChatBubbleItem() {
    ChatBubble("", false, true)
}
