package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableLongState
import com.braretix.coachsante.ui.components.DaySlide
import kotlinx.coroutines.CoroutineScope

/** Forwards a swipe direction to the day pager's swipe handling. */
internal fun plateMod(scope: CoroutineScope, epochDay: MutableLongState, slide: DaySlide): (Int) -> Unit {
    // Captures scope, epochDay and slide once; each call passes only the direction on to swipe.
    return { dest: Int -> swipe(scope, epochDay, slide, dest) }
}
