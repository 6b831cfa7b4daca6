/*
 * Receives personality indices from a flow and copies each one into selectedIndex. Values outside
 * the list are skipped.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.runtime.MutableIntState
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把收集到的索引写回选择页状态，越界时忽略。
 */
internal class PersonalitySelectionCollector(
    private val personalities: List<ImagePersonalityItem>,
    private val selectedIndex: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With an empty list there are no valid indices, so -1, 5 and any other value leave the
        // selection unchanged.
        if (value in personalities.indices) {
            selectedIndex.intValue = value
        }
    }
}
