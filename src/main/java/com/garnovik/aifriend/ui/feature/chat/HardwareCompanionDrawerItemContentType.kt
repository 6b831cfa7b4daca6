/*
 * Gives each lazy-list index the content type of the item at that index.
 */
package com.garnovik.aifriend.ui.feature.chat

internal class HardwareCompanionDrawerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
