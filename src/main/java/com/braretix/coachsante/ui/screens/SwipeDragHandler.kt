/*
 * Converts a horizontal drag into a day change: drag distances add into swipe[0], and at drag end
 * swipeDayDelta turns that sum and threshold into a day offset applied to epochDay only within
 * range.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.braretix.coachsante.scoring.LogicalDay
import java.time.LocalDate

/**
 * Défilement horizontal en jours : le jour visé reste entre aujourd'hui et
 * 119 jours avant aujourd'hui.
 */
internal class SwipeDragHandler(
    private val swipe: FloatArray,
    private val threshold: Float,
    private val epochDay: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reset at each start so one gesture's distance never carries into the next.
        detectHorizontalDragGestures(onDragStart = { swipe[0] = 0f }, onDragEnd = {
            val delta = swipeDayDelta(swipe[0], threshold)
            val next = LocalDate.ofEpochDay(epochDay.longValue)
                .plusDays(delta.toLong())
            if (delta != 0 && !next.isAfter(LogicalDay.today()) &&
                !next.isBefore(LogicalDay.today().minusDays(119))
            ) {
                // Example: on today, a delta of 1 lands after today, so epochDay is unchanged.
                epochDay.longValue = next.toEpochDay()
            }
        }) { _, dx -> swipe[0] += dx }
    }
}
