/*
 * Content-type function that maps every value to null, giving all items the same type.
 */
package com.garnovik.aifriend.ui.feature.chat

object HardwareCompanionContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
