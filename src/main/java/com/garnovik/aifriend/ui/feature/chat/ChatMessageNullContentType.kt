package com.garnovik.aifriend.ui.feature.chat

/**
 * Gives every item a null content type, so all items share one.
 */
internal object ChatMessageNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
