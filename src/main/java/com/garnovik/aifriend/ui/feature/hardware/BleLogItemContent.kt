/*
 * Renders the row for one index of a fixed entry list as a lazy-list item; the item scope goes
 * unused.
 */
package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BleLogItemContent(
    private val items: List<DingfuBleLogEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes the list directly, so the index must be in range.
        BleLogRow(items[index])
    }
}
