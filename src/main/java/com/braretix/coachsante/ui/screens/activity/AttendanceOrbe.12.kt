package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws one hour of the hours grid as seven rounded day cells side by side,
// shaded by how often that hour was used on that weekday.
private fun DrawScope.drawHoursGridColumn(
    hours: Array<IntArray>, hour: Int, track: Color, green: Color, max: Int
) {
    val gapPx = 4.dp.toPx()
    // Six gaps separate seven cells, so cells and gaps fill the width exactly.
    val cellW = (size.width - gapPx * 6f) / 7f
    for (day in 0..6) {
        val count = hours[day][hour]
        // Zero uses the track color, so max is divided only for nonzero counts; alpha runs from
        // 0.3 up, e.g. max 10, count 5 gives 0.65.
        val color = if (count == 0) track
                    else green.copy(alpha = count * 0.7f / max + 0.3f)
        drawRoundRect(
            color = color,
            topLeft = Offset(day * (cellW + gapPx), 0f),
            size = Size(cellW, size.height),
            cornerRadius = CornerRadius(3.dp.toPx())
        )
    }
}
