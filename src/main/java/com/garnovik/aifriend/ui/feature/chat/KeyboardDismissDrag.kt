/*
 * Only while the keyboard is visible, this pointer-input handler watches vertical drags. Once a
 * single drag step moves down by more than 8 pixels, it hides the software keyboard and clears
 * focus, and it repeats this on every such step.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.keyboardDismissDrag(keyboardVisible: Boolean,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager
) {
    if (keyboardVisible) {
        // A downward drag hides the keyboard and clears focus.
        detectVerticalDragGestures(onVerticalDrag = { _, dragAmount ->
      if (dragAmount > 8f) {
        keyboardController?.hide()
        focusManager.clearFocus()
      }
    })
    }
}
