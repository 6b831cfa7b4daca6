package com.garnovik.aifriend.ui.feature.settings

/**
 * 惰性列表成员的默认 key 工厂：始终返回 null。
 */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
