/*
 * Wraps a delete callback and one session item into a no-argument action that calls onDelete with
 * that item.
 */
package com.garnovik.aifriend.ui.feature.chat

import com.garnovik.aifriend.data.model.ChatSessionListItem

internal class DeleteSessionAction(private val onDelete: (ChatSessionListItem) -> Unit,
    private val item: ChatSessionListItem
) : () -> Unit {
    override operator fun invoke() {
        return onDelete(item)
    }
}
