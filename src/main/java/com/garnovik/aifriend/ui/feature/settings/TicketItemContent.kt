/*
 * Renders lazy-list rows of feedback tickets; each row reads its ticket by index and hands the
 * card a callback that writes into the shared preview-URL state.
 */
package com.garnovik.aifriend.ui.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garnovik.aifriend.data.model.FeedbackTicketItem

/**
 * 留言记录列表的惰性成员内容：渲染每条留言卡片，点击配图时更新预览图 URL。
 */
class TicketItemContent(
    /** 列表数据。 */
    private val items: List<FeedbackTicketItem>,
    /** 预览弹窗显示的图片 URL 状态。 */
    private val previewImageUrl: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    /** 渲染第 [index] 条留言卡片；预览回调只创建一次并被记住。 */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list lookup throws.
        val ticket = items[index]
        // remember keeps one setter per row across recompositions, so the card receives the same
        // callback instance each time.
        val onPreviewImage = remember { PreviewImageUrlSetter(previewImageUrl) }
        MessageTicketCard(
            ticket = ticket,
            onPreviewImage = onPreviewImage
        )
    }
}
