/*
 * Detects a back swipe from the left edge of the personality selection page and calls onBack once
 * the swipe passes a distance threshold. Its state lives in two caller-owned MutableState holders.
 * onDragStart records where the drag began, and onHorizontalDrag adds up the signed deltas. End,
 * cancel and the trigger all reset the start to null and the distance to 0.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * 性格选择页左边缘滑动返回手势处理器。
 */
internal class PersonalityEdgeSwipeHandler(
    private val edgeSwipeStartX: MutableState<Float?>,
    private val edgeSwipeDistance: MutableState<Float>,
    private val onBack: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both limits are converted with the current density at the start of the handler, so they
        // scale with the screen.
        val edgeWidth = 32.dp.toPx()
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
                    edgeSwipeStartX.value = null
                    edgeSwipeDistance.value = 0f
                    // Both values are reset before the callback, so the next gesture starts again
                    // from a distance of 0.
                    onBack()
                }
            },
        )
    }
}
