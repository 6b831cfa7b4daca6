/*
 * Turns a rightward drag that starts within 32 dp of the left edge into a single back action on
 * the naming screen. The start x and the running distance live in two MutableState holders owned
 * by the caller. A drag start sets them, each drag event adds to the distance, and an end, a
 * cancel or the trigger clears them.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * 起名界面左边缘滑动返回手势处理器。
 */
internal class NamingEdgeSwipeHandler(
    private val edgeSwipeStartX: MutableState<Float?>,
    private val edgeSwipeDistance: MutableState<Float>,
    private val onBack: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val edgeWidth = 32.dp.toPx()
        // At density 2.5, 32 dp is 80 px and 96 dp is 240 px, so a drag from x=50 fires once about
        // 240 px of net rightward movement has built up.
        val threshold = 96.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                edgeSwipeStartX.value = offset.x
                edgeSwipeDistance.value = 0f
            },
            onDragEnd = {
                edgeSwipeStartX.value = null
                edgeSwipeDistance.value = 0f
            },
            onDragCancel = {
                edgeSwipeStartX.value = null
                edgeSwipeDistance.value = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                val startX = edgeSwipeStartX.value
                if (startX == null || startX > edgeWidth) return@detectHorizontalDragGestures
                edgeSwipeDistance.value += dragAmount
                if (edgeSwipeDistance.value >= threshold) {
                    // Clearing startX makes every later event of this same drag return early, so
                    // onBack runs at most once per gesture.
                    edgeSwipeStartX.value = null
                    edgeSwipeDistance.value = 0f
                    onBack()
                }
            },
        )
    }
}
