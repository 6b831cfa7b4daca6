/*
 * Turns a per-item key function into an index-based one. An out-of-range index throws.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import com.garnovik.aifriend.data.model.ImageListItem

internal class RoleListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ImageListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
