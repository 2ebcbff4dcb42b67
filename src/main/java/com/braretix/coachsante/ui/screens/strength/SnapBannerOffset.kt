/*
 * Moves the banner offset by dy at once, with no animation, clamped to 0..screenPx.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class SnapBannerOffset(
        private val extra: Animatable<Float, AnimationVector1D>,
        private val dy: Float,
        private val screenPx: Float
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Calls add up: value 300, dy 150 and screenPx 400 snap to 400.
        extra.snapTo((extra.value + dy).coerceIn(0f, screenPx))
    }
}
