package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the log row for the entry at the given list index.
internal class LagunaLogItemContent(
    private val items: List<LagunaBleLogEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The scope is unused; the row depends only on the entry at index, which must exist.
        LagunaLogRow(items[index])
    }
}
