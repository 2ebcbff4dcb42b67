package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

/**
 * A tap on the slider track picks the value under the finger, reports it
 * and then signals that the change is done.
 */
internal class RgSliderPointerHandler(
    private val change: State<(Float) -> Unit>,
    private val range: ClosedFloatingPointRange<Float>,
    private val steps: Int,
    private val span: Float,
    private val done: State<() -> Unit>,
) : PointerInputEventHandler {
    /**
     * Callbacks are read through State at tap time, so new lambdas after recomposition apply
     * without restarting this handler.
     */
    override suspend fun PointerInputScope.invoke() {
        // Done fires only after change, so the picked value is reported first; x and width share
        // this area's pixels.
        detectTapGestures(onTap = {
            change.value(rgSliderPick(range, steps, span, it.x, size.width))
            done.value()
        })
    }
}
