/*
 * Same settling as SettleBannerOffsetFirst: tweens the banner offset to 0 in 220 ms, and animateTo
 * suspends until it ends or is interrupted.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class SettleBannerOffsetSecond(
        private val extra: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { extra.animateTo(0f, tween(220)) }
}
