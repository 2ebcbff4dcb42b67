/*
 * Turns a horizontal swipe into a month change. Each drag step adds its dx to the shared `drag`
 * state. Only when the gesture ends is that total compared with `swipe`, and the month next to
 * `month` is passed to `go` together with `firstMonth`, `currentMonth` and `monthIndex`.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import java.time.YearMonth

// Détecte le glissement horizontal et tourne le mois à ±1 selon la
// direction ; `drag` cumule le déplacement et revient à 0 au relâchement.
class OrbeDragHandler(
    private val swipe: Float,
    private val month: YearMonth,
    private val drag: MutableFloatState,
    private val firstMonth: YearMonth,
    private val currentMonth: YearMonth,
    private val monthIndex: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDragEnd can call go. A cancelled gesture just clears the total, so the next drag
        // starts from zero.
        detectHorizontalDragGestures(
            onDragEnd = {
                when {
                    // Both comparisons are strict. With swipe = 100, a total of -150 targets
                    // month.plusMonths(1), while exactly -100 or +100 leaves the month unchanged.
                    drag.floatValue < -swipe -> go(
                        firstMonth, currentMonth, monthIndex, month.plusMonths(1)
                    )
                    drag.floatValue > swipe -> go(
                        firstMonth, currentMonth, monthIndex, month.minusMonths(1)
                    )
                }
                drag.floatValue = 0f
            },
            onDragCancel = { drag.floatValue = 0f },
            onHorizontalDrag = { _, dx -> drag.floatValue += dx },
        )
    }
}
