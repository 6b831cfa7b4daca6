/*
 * Content-type function that ignores its item and always returns null.
 */
package com.garnovik.aifriend.ui.feature.onboarding

internal object RoleListNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
