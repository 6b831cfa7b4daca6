package com.garnovik.aifriend.ui.feature.hardware

// Default per-item lambda of the log list: yields no value for any item.
internal object LagunaLogItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same result.
     */
    override fun invoke(item: Any?): Any? = null
}
