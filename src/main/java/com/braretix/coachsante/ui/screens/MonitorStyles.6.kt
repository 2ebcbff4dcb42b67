package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O

// Draws the gap track with its band, midline and status dot.
@Composable
private fun GapTrack(v: Vital, modifier: Modifier) {
    val track  = O.border
    val band   = O.normal.copy(alpha = 0.22f)
    val mid    = O.normal.copy(alpha = 0.55f)
    val dot    = statusColor(v)
    val ring   = O.plate

    Canvas(modifier = modifier) {
        val h = 6.dp.toPx()
        val cy = size.height / 2f
        // piste
        drawRoundRect(track, topLeft = Offset(0f, cy - h / 2f),
            size = Size(size.width, h), cornerRadius = CornerRadius(h / 2f))
        // bande normale (tiers central) + ligne médiane
        drawRoundRect(band, topLeft = Offset(size.width / 3f, cy - h / 2f),
            size = Size(size.width / 3f, h), cornerRadius = CornerRadius(h / 2f))
        // Spans h above and below the centre, twice the track height.
        drawLine(mid, Offset(size.width / 2f, cy - h), Offset(size.width / 2f, cy + h),
            strokeWidth = 1.dp.toPx())
        // position courante
        val p = v.pos() ?: return@Canvas
        // p scales to the width: 0.5 on a 300px canvas gives x = 150, on the midline.
        val x = p * size.width
        // Drawn before the dot and 2dp wider, so it rims the dot; drawn after, it would cover it.
        drawCircle(ring, radius = 7.dp.toPx(), center = Offset(x, cy))
        drawCircle(dot, radius = 5.dp.toPx(), center = Offset(x, cy))
    }
}
