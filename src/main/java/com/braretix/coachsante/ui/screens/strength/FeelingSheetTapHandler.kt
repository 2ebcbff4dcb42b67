/*
 * Sets the RPE in rpeState from a single tap, along the same feelingSheetRpeAt and
 * setFeelingSheetRpe path as the drag handler.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FeelingSheetTapHandler(private val rpeState: MutableState<Int>) :
        PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // The tap's x within size.width picks the value; double taps and long presses get no
            // handler.
            detectTapGestures(
                    onTap = { offset ->
                        setFeelingSheetRpe(rpeState, feelingSheetRpeAt(offset.x, size.width))
                    }
            )
    }
}
