/*
 * Suspending action that tweens the shared banner offset back to 0 over 220 ms, cancelling any
 * animation already running on it.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class SettleBannerOffsetFirst(
        private val extra: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        extra.animateTo(0f, tween(220))
    }
}
