package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.ui.orbe.OType
import kotlin.math.abs
import kotlin.ranges.coerceIn

// Horizontal position of value v on a plate of width w, clamped to [0, w].
private fun xOf(w: Float, max: Double, v: Double): Dp =
    (w * ((v / max).coerceIn(0.0, 1.0).toFloat())).dp

// True when there is no previous position or it lies more than 30dp away from x.
private fun far(vx: Dp?, x: Dp): Boolean = vx == null || abs((x - vx).value) > 30f

/**
 * One full-height rounded block of the given width, with its label drawn at the given alignment.
 */
@Composable
private fun Segment(
    label: String,
    width: Dp,
    shape: RoundedCornerShape,
    bg: SolidBg,
    textColor: Color,
    align: Alignment,
) {
    // Zero or negative widths compose nothing, so empty segments leave no box in the row.
    if (width <= 0.dp) return
    Box(
        Modifier.width(width).fillMaxHeight().clip(shape).background(bg.color).padding(horizontal = 10.dp),
        contentAlignment = align,
    ) {
        // The label shows only above 52dp: the 10dp padding on each side leaves 32dp for text, so
        // a 60dp segment gets 40dp.
        if (width > 52.dp) {
            Text(
                label,
                maxLines = 1,
                style = OType.micro.copy(color = textColor, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
