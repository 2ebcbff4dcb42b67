package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.util.Locale

/**
 * Grille type GitHub de l'année entière (lundi→dimanche en lignes, semaines en colonnes) :
 * une case par jour, couleur = type. Étiquettes de mois au-dessus de la colonne de leur premier jour.
 */
@Composable
private fun YearGrid(
    year: Int,
    marks: Map<LocalDate, Attendance.Day>,
    today: LocalDate,
    known: (LocalDate) -> Boolean,
) {
    // with(MONDAY) stays in the same ISO week, so this can fall in the previous year (a Thursday 1
    // January gives 29 December). Such leading days are skipped when drawn.
    val start = LocalDate.of(year, 1, 1).with(DayOfWeek.MONDAY)
    val end = LocalDate.of(year, 12, 31)
    // Counts weeks from that Monday to the Sunday closing 31 December. For 2024: 370 days / 7 =
    // 52, plus 1 = 53 columns.
    val cols = ((end.with(DayOfWeek.SUNDAY).toEpochDay() - start.toEpochDay()) / 7 + 1).toInt()
    val track = O.track
    val colors = Attendance.Kind.entries.associateWith { kindColor(it) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 2.dp
        // Sized so that cols cells and cols - 1 gaps fill the width exactly.
        val cell = (maxWidth - gap * (cols - 1)) / cols
        Column {
            // Étiquettes de mois : décalées par padding jusqu'à leur colonne, sans décaler la grille.
            Box(Modifier.fillMaxWidth().height(14.dp), contentAlignment = Alignment.TopStart) {
                for (m in 1..12) {
                    // Uses the same week arithmetic as the cells, so each label sits over the
                    // column holding the 1st.
                    val col = ((LocalDate.of(year, m, 1).with(DayOfWeek.MONDAY).toEpochDay() - start.toEpochDay()) / 7)
                        .toInt()
                    Text(
                        Month.of(m).getDisplayName(java.time.format.TextStyle.NARROW_STANDALONE, Locale.FRENCH),
                        modifier = Modifier.padding(start = (cell + gap) * col),
                        style = OType.micro.copy(color = O.text3, fontSize = 9.sp),
                    )
                }
            }
            Canvas(Modifier.fillMaxWidth().height(cell * 7 + gap * 6)) {
                for (d in 0..6) {
                    for (col in 0 until cols) {
                        val date = start.plusDays(col.toLong() * 7 + d)
                        // Days outside the year and days rejected by known leave no cell at all.
                        if (date.year != year || !known(date)) continue
                        val kind = marks[date]?.kind
                        val fill = when {
                            // Never null, because colors holds every Kind entry.
                            kind != null -> colors[kind]!!
                            // Jour sans marque : case vide hors saison ou à venir, sinon manquant atténué.
                            date.monthValue !in Attendance.MISSING_SEASON -> track
                            date.isAfter(today) -> track
                            else -> colors[Attendance.Kind.MISSING]!!.copy(alpha = 0.45f)
                        }
                        drawRoundRect(
                            fill,
                            Offset((cell + gap).toPx() * col, (cell + gap).toPx() * d),
                            Size(cell.toPx(), cell.toPx()),
                            CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx()),
                        )
                    }
                }
            }
        }
    }
}
