/*
 * Suspends while the list animates to the item at index, so it needs a coroutine.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollRoleListToItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index = index)
}
