package com.garnovik.aifriend.ui.feature.settings

/**
 * 惰性列表成员的默认 contentType：始终返回 null。
 */
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one reuse group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
