/*
 * Turns the per-item content-type function into an index-based one by passing items[index] to it,
 * so an out-of-range index throws.
 */
package com.garnovik.aifriend.ui.feature.chat

/** 会话列表 [contentType]，供 [androidx.compose.foundation.lazy.LazyListScope.items] 显式包装。 */
internal class ChatSessionContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
