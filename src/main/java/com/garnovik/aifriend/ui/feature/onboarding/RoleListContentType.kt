/*
 * Adapts a per-item content-type function into an index-based one by reading items at that index.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import com.garnovik.aifriend.data.model.ImageListItem

internal class RoleListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ImageListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
