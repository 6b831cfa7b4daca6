/*
 * Adapts a per-item contentType function to the index-based form a lazy list expects, by looking
 * up each item in items.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import com.garnovik.aifriend.data.model.ImagePersonalityItem

/**
 * 为性格列表提供 contentType。
 */
class PersonalityItemContentType(
    private val contentType: (ImagePersonalityItem) -> Any?,
    private val items: List<ImagePersonalityItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
