package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fondu du voile jusqu'à l'opacité pleine, en 450 ms. */
suspend fun fadeVeilIn(veil: Animatable<Float, AnimationVector1D>) {
    // Animates from the veil's current value and suspends until it reaches 1.
    veil.animateTo(1f, tween(durationMillis = 450))
}
