/*
 * Drives a 0–1 progress for revealing the pages grid: drag moves it with the finger, and release
 * settles it open or closed on the given scope.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PagesReveal(private val scope: CoroutineScope, private val travelPx: Float) {
    /** 0 = grille fermée, 1 = les pages sont ouvertes. */
    val progress = Animatable(0f)
    val visible get() = progress.value > 0.001f

    /** Drag depuis le bord bas : tirer vers le haut ouvre, redescendre referme. */
    fun drag(dyPx: Float) {
        scope.launch {
            // Pixels become progress through travelPx, and dragging up (negative dy) raises it;
            // for example, -100 px over a 400 px travel adds 0.25.
            progress.snapTo((progress.value - dyPx / travelPx).coerceIn(0f, 1f))
        }
    }

    fun release(velocityPxPerS: Float = 0f) {
        // Opens on a fast upward fling, or on a release below 900 px/s once progress is past a
        // third.
        if (velocityPxPerS < -900f || (velocityPxPerS < 900f && progress.value > 0.33f)) open()
        else close()
    }

    fun open() {
        scope.launch { progress.animateTo(1f, spring(0.82f, 400f)) }
    }

    fun close() {
        scope.launch { progress.animateTo(0f, spring(Spring.DampingRatioNoBouncy, 1500f)) }
    }
}
