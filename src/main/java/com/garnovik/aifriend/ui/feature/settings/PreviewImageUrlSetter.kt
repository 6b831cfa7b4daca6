/*
 * Turns a preview-URL state into a callback that overwrites the state with each URL passed in.
 */
package com.garnovik.aifriend.ui.feature.settings

import androidx.compose.runtime.MutableState

/**
 * 留言卡片的配图预览回调：把点击的图片 URL 写入预览状态。
 */
internal class PreviewImageUrlSetter(
    private val previewImageUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        previewImageUrl.value = url
    }
}
