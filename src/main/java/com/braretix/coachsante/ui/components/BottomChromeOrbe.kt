package com.braretix.coachsante.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.LocalHazeState
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import kotlin.comparisons.maxOf
import kotlin.math.hypot

/** Glass surface: clipped to [shape], blurred or tinted fill, then a 1dp border. */
@Composable
fun Modifier.orbeGlass(
    shape: Shape,
    tint: Color = O.surface(0xB81C1E2A),
    border: Color = O.w(0x1FFFFFFF),
): Modifier {
    val hazeState: HazeState? = LocalHazeState.current
    // Clipping first keeps the blur or fill inside the shape.
    val base = clip(shape)
    // Haze blur when a haze state is provided and the OS supports it.
    // Fallback: a tinted fill.
    val glass = if (hazeState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        base.hazeEffect(
            state = hazeState,
            style = HazeStyle(
                backgroundColor = O.bg,
                tint = HazeTint(tint),
                blurRadius = 24.dp,
                noiseFactor = 0.03f,
                fallbackTint = HazeTint(tint.copy(alpha = 0.94f)),
            ),
        )
    } else {
        // Uses the same 0.94 alpha as fallbackTint above.
        base.background(tint.copy(alpha = 0.94f))
    }
    return glass.border(1.dp, border, shape)
}

/** Radial gradient filling the parent, reaching its farthest corner. */
private fun Modifier.radialGlow(
    cx: Float,
    cy: Float,
    innerColor: Color,
    midColor: Color,
    midStop: Float,
): Modifier = drawBehind {
    val center = Offset(size.width * cx, size.height * cy)
    // Radius is the distance to the farthest corner, so the whole rect is covered. Example: a
    // 100x50 size with cx = cy = 0.5 puts the center at (50, 25), and every corner is hypot(50,
    // 25) ≈ 55.9 away.
    val reach = maxOf(
        hypot(center.x, center.y),
        hypot(size.width - center.x, center.y),
        hypot(center.x, size.height - center.y),
        hypot(size.width - center.x, size.height - center.y),
    )
    // The stops from midStop to 1 both hold midColor, so past midStop the color stays flat.
    drawRect(
        brush = Brush.radialGradient(
            0f to innerColor,
            midStop to midColor,
            1f to midColor,
            center = center,
            radius = reach,
        ),
    )
}
