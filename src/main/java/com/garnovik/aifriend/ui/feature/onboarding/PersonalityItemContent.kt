/*
 * Draws one card of a lazy personality list and handles taps on it. The list being drawn, items,
 * can differ from personalities, the list that defines the selection index. Each row therefore
 * maps its entry back to a position in personalities. It marks the card active when that position
 * matches selectedIndex. A tap writes the position back and scrolls the list to it.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.garnovik.aifriend.data.model.ImageListItem
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 为性格列表提供单个 item 的 content。
 */
class PersonalityItemContent(
    private val items: List<ImagePersonalityItem>,
    private val personalities: List<ImagePersonalityItem>,
    private val image: ImageListItem?,
    private val cardWidth: Dp,
    private val selectedIndex: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val personality = items[index]
        // indexOf compares with equals and returns the first match, so equal entries share one
        // position.
        val actualIndex = personalities.indexOf(personality)
        // The key includes actualIndex, so a row reused for another entry gets a new lambda rather
        // than one bound to the old position.
        val onClick: () -> Unit = remember(selectedIndex, actualIndex, coroutineScope, listState) {
            {
                selectedIndex.intValue = actualIndex
                // The scroll runs in the caller's scope, so the tap returns at once and the
                // selection updates before the animation.
                coroutineScope.launch {
                    listState.animateScrollToItem(actualIndex)
                }
            }
        }
        PersonalityCard(
            image = image,
            item = personality,
            active = actualIndex == selectedIndex.intValue,
            cardWidth = cardWidth,
            onClick = onClick,
        )
    }
}
