/*
 * Sets the RPE in rpeState while a horizontal drag moves. Each drag event passes the pointer's x
 * and the element width through feelingSheetRpeAt and stores the result via setFeelingSheetRpe.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FeelingSheetDragHandler(private val rpeState: MutableState<Int>) :
        PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // The drag delta is ignored, so only the pointer's absolute position decides the
            // value.
            detectHorizontalDragGestures(
                    onHorizontalDrag = { change, _ ->
                        setFeelingSheetRpe(
                                rpeState,
                                feelingSheetRpeAt(change.position.x, size.width)
                        )
                    }
            )
    }
}
