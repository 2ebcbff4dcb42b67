package com.braretix.coachsante.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// Draws a play triangle laid out on a 24-unit grid scaled to the canvas width.
@Composable
private fun PlayGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Both axes scale by width, so a 48-wide canvas gives s = 2 and puts the tip at (40, 24).
        val s = size.width / 24f
        val path = Path().apply {
            moveTo(7f * s, 4f * s)
            lineTo(7f * s, 20f * s)
            lineTo(20f * s, 12f * s)
            close()
        }
        drawPath(path, color)
    }
}
