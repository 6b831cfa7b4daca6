package com.garnovik.aifriend.ui.feature.onboarding

internal object RoleListNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
