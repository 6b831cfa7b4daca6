package com.garnovik.aifriend.ui.feature.hardware

// Maps a list index to the content type of the item at that index.
internal class LagunaLogItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Reads items on every call, so items must still hold this index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
