/*
 * Wraps an open callback and one session item into a no-argument action that calls onOpen with
 * that item.
 */
package com.garnovik.aifriend.ui.feature.chat

import com.garnovik.aifriend.data.model.ChatSessionListItem

internal class OpenSessionAction(private val onOpen: (ChatSessionListItem) -> Unit,
    private val item: ChatSessionListItem
) : () -> Unit {
    override operator fun invoke() {
        return onOpen(item)
    }
}
