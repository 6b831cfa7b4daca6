package com.garnovik.aifriend.ui.feature.hardware

// Maps a list index to the key of the item at that index.
internal class LagunaLogItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items; an index out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
