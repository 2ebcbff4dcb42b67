package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.withFrameNanos
import kotlin.math.hypot
import kotlin.ranges.coerceIn

/**
 * Spring reveal for [content] that grows out of a small circle at
 * ([originX], [originY]) given as fractions of the layout size.
 *
 * - [originY] defaults to 0.88f (low on the screen); [originX] defaults to 0.5f.
 * - Content scales 0.86 → 1.0 with a spring while being clipped to a growing
 *   circle centered on the origin; once the reveal is complete the clip is dropped.
 * - The content sits on a background whose opacity follows reveal progress.
 * - With reduce motion the reveal starts already complete. The completed state
 *   is saved so the animation does not replay.
 */
@Composable
fun BubbleReveal(
    originX: Float = 0.5f,
    originY: Float = 0.88f,
    content: @Composable () -> Unit
) {
    val reduce = LocalReduceMotion.current
    var done by rememberSaveable { mutableStateOf(reduce) }

    // When restored as done, both values start at their end state, so nothing animates.
    val reveal = remember { Animatable(if (done) 1f else 0f) }
    val scale = remember { Animatable(if (done) 1f else 0.86f) }

    LaunchedEffect(Unit) {
        if (done) return@LaunchedEffect
        // Let two frames pass before starting the animation.
        withFrameNanos { }
        withFrameNanos { }
        // Both the spring and the tween must finish before this scope returns, so done is set only
        // after the slower of the two ends.
        coroutineScope {
            launch { scale.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 220f)) }
            reveal.animateTo(1f, tween(560, easing = FastOutSlowInEasing))
        }
        // If the effect is cancelled first, done stays false and the reveal replays from the
        // start.
        done = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                val p = reveal.value
                transformOrigin = TransformOrigin(originX, originY)
                scaleX = scale.value
                scaleY = scale.value
                // The clip is dropped once p reaches 0.999, even while the scale spring may still
                // be settling.
                if (p >= 0.999f) {
                    // Fully revealed: no clip.
                    clip = false
                    shape = RectangleShape
                } else {
                    clip = true
                    val cx = size.width * originX
                    val cy = size.height * originY
                    val reach = maxOf(cx, size.width - cx)
                    val reachV = maxOf(cy, size.height - cy)
                    // The radius grows from 28 at p = 0 to the distance from the origin to the
                    // farthest corner at p = 1. For example, on 1080x1920 with the default origin,
                    // cx = 540 and cy = 1689.6, so the radius ends near 1773.8 and covers the top
                    // corners.
                    val maxRadius = hypot(reach, reachV) - 28f
                    val radius = maxRadius * p + 28f
                    // The size given to this shape is ignored; the circle uses cx and cy taken
                    // from this layer's size.
                    shape = GenericShape { _, _ ->
                        addOval(Rect(Offset(cx, cy), radius))
                    }
                }
            }
            .background(
                Brush.verticalGradient(listOf(CoachColors.cardRaised, CoachColors.background))
            )
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(CoachColors.background.copy(alpha = reveal.value.coerceIn(0f, 1f)))
        ) {
            content()
        }
    }
}
