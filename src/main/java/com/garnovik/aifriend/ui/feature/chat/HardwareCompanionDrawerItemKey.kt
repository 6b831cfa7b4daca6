/*
 * Gives each lazy-list index the key of the item at that index.
 */
package com.garnovik.aifriend.ui.feature.chat

internal class HardwareCompanionDrawerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
