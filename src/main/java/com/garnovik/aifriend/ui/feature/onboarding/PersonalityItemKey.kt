/*
 * Maps a lazy-list index to a key by applying key to the item at that index in items.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import com.garnovik.aifriend.data.model.ImagePersonalityItem

/**
 * 按索引为性格列表计算 key。
 */
class PersonalityItemKey(
    private val key: (ImagePersonalityItem) -> Any,
    private val items: List<ImagePersonalityItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
