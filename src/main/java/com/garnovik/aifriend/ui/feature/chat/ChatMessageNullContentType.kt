package com.garnovik.aifriend.ui.feature.chat

/**
 * Gives no item a custom key by returning null for every item.
 */
internal object ChatMessageItemsKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
