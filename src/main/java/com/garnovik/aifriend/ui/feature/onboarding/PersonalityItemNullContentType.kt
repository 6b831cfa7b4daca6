package com.garnovik.aifriend.ui.feature.onboarding

/**
 * 性格列表 item 的默认 lambda，始终返回 null。
 */
object PersonalityItemNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
