package com.garnovik.aifriend.ui.feature.hardware

// Default per-item value for the lazy list: always null, i.e. no content type.
object NullItemContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares the same null value.
     */
    override fun invoke(value: Any?): Any? = null
}
