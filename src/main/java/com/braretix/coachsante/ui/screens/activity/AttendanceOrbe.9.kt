package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import java.time.LocalDate

// Dessine la grille de l'année : une colonne par semaine, une ligne par jour.
private fun yearGridCell(
    cell: Dp, gap: Dp, cols: Int, start: LocalDate, year: Int,
    marks: Map<LocalDate, Attendance.Day>, track: Color,
    colors: Map<Attendance.Kind, Color>, today: LocalDate, known: (LocalDate) -> Boolean,
): DrawScope.() -> Unit = {
    val c = cell.toPx()
    val g = gap.toPx()
    val radius = CornerRadius(c * 0.25f, c * 0.25f)
    for (w in 0 until cols) {
        for (d in 0 until 7) {
            // Column w is the week and row d the weekday offset from start. For example, w = 2 and
            // d = 3 gives start plus 17 days.
            val date = start.plusDays(w * 7L + d)
            if (date.year != year) continue // scopé à l'année ; hors-période laissé à blanc
            val day = marks[date]
            // Each step is one cell plus one gap. With c = 10 px and g = 2 px, column 3 starts at
            // x = 36.
            val x = w * (c + g)
            val y = d * (c + g)
            // Days with no mark are drawn in the track color at 40% of its alpha. For marked days,
            // getValue throws if the kind has no entry, so colors must cover every kind
            // Attendance.kind can return.
            val color = if (day == null) track.copy(alpha = track.alpha * 0.4f)
                    else colors.getValue(Attendance.kind(date, day, today, known(date)))
            drawRoundRect(color = color, topLeft = Offset(x, y), size = Size(c, c), cornerRadius = radius)
        }
    }
}

@Composable
private fun Legend() {
    // This list sets the left-to-right order of the legend swatches.
    val entries = listOf(
        Attendance.Kind.DONE to "Faite",
        Attendance.Kind.MISSED to "Ratée",
        Attendance.Kind.REST to "Repos",
        Attendance.Kind.EXTRA to "En plus",
        Attendance.Kind.NO_DATA to "Non suivi",
    )
    // défilement horizontal : la légende reste sur une seule ligne
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        entries.forEach { (kind, label) ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(11.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(kindColor(kind)),
                )
                Text(label, style = OType.micro.copy(color = O.text2))
            }
        }
    }
}
