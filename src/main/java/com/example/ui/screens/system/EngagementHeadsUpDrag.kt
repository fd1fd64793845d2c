/*
 * Adds each vertical pointer delta to a caller-owned offset state during a drag and, on release,
 * either calls the dismiss callback or resets the offset.
 */
package com.example.ui.screens.system

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.engagementHeadsUpDrag(
    onDismiss: () -> Unit,
    dragY: MutableState<Float>,
) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, dy ->
            dragY.value = dragY.value + dy
        },
        onDragEnd = {
            // Dragged far enough upwards dismisses the banner, otherwise it snaps back.
            if (dragY.value < -60f) {
                // Screen y grows downward, so a total of -75 passes the check, while -45 falls to
                // the reset branch; this branch leaves the offset unchanged.
                onDismiss()
            } else {
                dragY.value = 0f
            }
        },
    )
}
