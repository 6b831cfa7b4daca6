package com.garnovik.aifriend.ui.feature.chat

// Default content type for a list item: none.
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * A null type makes all items share one reuse group.
     */
    override operator fun invoke(item: Any?): Any? = null
}
