package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.drawOrbeArc
import kotlin.ranges.coerceIn

// Foreground / background tint of a section tile, by its label.
private fun tileTint(label: String): Pair<Color, Color> = when (label) {
    "Objectifs"     -> O.accent(0xFFFFC27E) to O.accent(0x29FF8A3D)
    "Activité"      -> O.accent(0xFFFF9A5C) to O.accent(0x29FF8A3D)
    "Alarme"        -> O.accent(0xFFB9A6FF) to O.accent(0x297C8CFF)
    "Expériences"   -> O.accent(0xFF9CF0C4) to O.accent(0x244FD8A0)
    "Chronologie"   -> O.accent(0xFFD2C6FF) to O.accent(0x24B9A6FF)
    "Tous les points" -> O.accent(0xFFFFC94A) to O.accent(0x24FFC94A)
    "Journal"       -> O.accent(0xFFFFC27E) to O.accent(0x24FFC94A)
    "Biologie"      -> O.accent(0xFF7FE6B8) to O.accent(0x244FD8A0)
    else            -> O.gray(0xFFC9CBD6) to O.w(0x14FFFFFF)
}

@Composable private fun CategoryKicker(text: String) {
    Text(
        text.uppercase(),
        style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp),
        modifier = Modifier.padding(top = 6.dp)
    )
}

/**
 * With the default text, a null value shows "—". Passing text = null explicitly hides the label.
 */
@Composable fun MiniOrbe(
    value: Int?,
    colors: List<Color>,
    size: Dp,
    stroke: Dp,
    track: Color,
    modifier: Modifier = Modifier,
    text: String? = value?.toString() ?: "—",
    numberColor: Color = O.text,
    numberWeight: FontWeight = FontWeight.SemiBold,
) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val s = stroke.toPx()
            // this.size is the canvas size, not the Dp parameter. The radius is inset by 10% of
            // the smaller side, e.g. 100px gives r = 50 - 10 = 40.
            val r = this.size.minDimension / 2f - this.size.minDimension * 0.10f
            // Track
            drawOrbeArc(r, s, 1f, Brush.linearGradient(listOf(track, track)), glow = false, hot = false)
            // Value arc (only if value present)
            if (value != null && value > 0) {
                // Clamps to 0..100 and scales to a fraction, e.g. 42 gives 0.42 of the arc and 150
                // gives a full arc. Null, zero or negative values draw only the track.
                val frac = (value.coerceIn(0, 100)) / 100f
                // The gradient runs from bottom-left to top-right.
                drawOrbeArc(r, s, frac, Brush.linearGradient(colors, start = Offset(0f, this.size.height), end = Offset(this.size.width, 0f)), glow = false, hot = false)
            }
        }
        if (text != null) Text(
            text,
            style = OType.numberSmall.copy(
                color = numberColor,
                fontSize = 13.sp,
                fontWeight = numberWeight,
                lineHeight = 16.sp,
            )
        )
    }
}
