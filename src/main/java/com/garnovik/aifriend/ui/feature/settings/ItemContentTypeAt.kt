package com.garnovik.aifriend.ui.feature.settings

/**
 * 按下标取出列表成员，并交给 [contentType] 计算惰性列表成员的 contentType；同 [ItemKeyAt]。
 */
class ItemContentTypeAt(
    /** 真实的 contentType 函数。 */
    private val contentType: (Any?) -> Any?,
    /** 列表数据。 */
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Items sharing a content type can reuse each other's compositions; null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
