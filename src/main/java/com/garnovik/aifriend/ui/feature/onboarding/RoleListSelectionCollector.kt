/*
 * Writes each role index emitted by a flow into selectedIndex, but only when it is a valid
 * position in images.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.runtime.MutableIntState
import com.garnovik.aifriend.data.model.ImageListItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把收集到的索引写回选择页状态，越界时忽略。
 */
internal class RoleListSelectionCollector(
    private val images: List<ImageListItem>,
    private val selectedIndex: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // For three images only 0 to 2 pass, so a stale or out-of-range emission keeps the
        // previous selection.
        if (value in images.indices) {
            selectedIndex.intValue = value
        }
    }
}
