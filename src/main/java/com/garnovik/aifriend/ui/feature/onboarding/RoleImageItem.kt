/*
 * Renders one role card per lazy-list index. The card is active when its position in the full
 * image list equals the shared selected index, and clicking it stores that position.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Dp
import com.garnovik.aifriend.data.model.ImageListItem

internal class RoleImageItem(
    private val items: List<ImageListItem>,
    private val images: List<ImageListItem>,
    private val cardWidth: Dp,
    private val selectedIndex: MutableIntState,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val itemEntity = items[index]
        // Selection is tracked by position in images, not in items. indexOf returns the first
        // equal entry, or -1 when the entry is absent.
        val itemIndex = images.indexOf(itemEntity)
        RoleImageCard(
            image = itemEntity,
            active = itemIndex == selectedIndex.intValue,
            cardWidth = cardWidth,
            onClick = { selectedIndex.intValue = itemIndex },
        )
    }
}
