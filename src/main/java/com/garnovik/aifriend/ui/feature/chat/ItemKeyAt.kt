/*
 * Maps a list index to key(items[index]), and an out-of-range index throws from List.get.
 */
package com.garnovik.aifriend.ui.feature.chat

internal class ItemKeyAt(private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
