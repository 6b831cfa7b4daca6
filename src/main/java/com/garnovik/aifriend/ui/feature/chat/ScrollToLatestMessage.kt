/*
 * Jumps without animation to the last message index, and skips the call when there are zero items,
 * which would give index -1.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatestMessage(messageItemCount: Int, messageListState: LazyListState) {
    if (messageItemCount > 0) messageListState.scrollToItem(messageItemCount - 1)
}
