package com.garnovik.aifriend.ui.feature.settings

/**
 * 按下标取出列表成员，并交给 [key] 计算惰性列表成员的 key。
 */
class ItemKeyAt(
    /** 真实的 key 函数。 */
    private val key: (Any) -> Any,
    /** 列表数据。 */
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * index must lie within items; keys returned must be unique in the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
