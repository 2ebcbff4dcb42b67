package com.braretix.coachsante.ui.screens.strength

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Pointer-input handler for the live-session banner; each tap passes the shared offset animatable
 * and pixel bounds on to openBanner.
 */
internal class LiveSessionBannerTapHandler(
    private val scope: CoroutineScope,
    private val extra: Animatable<Float, AnimationVector1D>,
    private val screenPx: Float,
    private val basePx: Float,
    private val onOpen: () -> Unit
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps looping until the pointerInput block is cancelled, so every tap
     * triggers the open call.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { openBanner(scope, extra, screenPx, basePx, onOpen) })
    }
}
