package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter
import java.time.LocalDate
import java.time.YearMonth

/**
 * Monday first, matching the column order given by firstWeekday.
 */
private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

/** Grille mensuelle (7 colonnes, lundi en têtes) avec le motif du jour en fond de case. */
@Composable
private fun MonthGrid(
    month: YearMonth,
    marks: Map<LocalDate, Attendance.Day>,
    today: LocalDate,
    known: (LocalDate) -> Boolean,
) {
    // DayOfWeek.value runs 1 to 7 from Monday, so leading is the number of blank cells before day
    // 1. A month starting on Wednesday gives 3 - 1 = 2.
    val firstWeekday = month.atDay(1).dayOfWeek.value // 1=lun … 7=dim
    val leading = firstWeekday - 1
    val total = leading + month.lengthOfMonth()
    // Ceiling division into full weeks. Example: a 31-day month starting on Sunday has leading 6,
    // total 37, so rows = 43 / 7 = 6.
    val rows = (total + 6) / 7

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            weekLetters.forEach { d ->
                Text(
                    d,
                    Modifier.weight(1f),
                    style = OType.micro.copy(color = O.text3),
                    textAlign = TextAlign.Center,
                )
            }
        }
        for (row in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (col in 0 until 7) {
                    val idx = row * 7 + col - leading
                    // Cells before day 1 or after the last day map outside 0 until lengthOfMonth.
                    if (idx !in 0 until month.lengthOfMonth()) {
                        // The spacer has the same weight and square ratio as a day cell, so
                        // columns stay aligned with the header.
                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                        continue
                    }
                    val day = idx + 1
                    val date = month.atDay(day)
                    val entry = marks[date]
                    val shape = RoundedCornerShape(10.dp)
                    // kind is null only when marks holds no entry for the date. Those cells get
                    // the dimmed track colour.
                    val kind = entry?.let { Attendance.kind(date, it, today, known(date)) }
                    // Only settled kinds count as solid and get contrasting text. Planned, future
                    // and untracked days keep the secondary text colour.
                    val solid = kind != null && kind != Attendance.Kind.UPCOMING &&
                        kind != Attendance.Kind.FUTURE && kind != Attendance.Kind.NO_DATA
                    var cell = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(shape)
                        .background(
                            if (kind == null) O.track.copy(alpha = O.track.alpha * 0.4f)
                            else kindColor(kind),
                        )
                    cell = when {
                        // Today's border takes precedence, so an UPCOMING today gets the stronger
                        // border, not the thin one.
                        date == today -> cell.border(1.5.dp, O.text, shape)
                        kind == Attendance.Kind.UPCOMING ->
                            cell.border(1.dp, O.text3, shape)
                        else -> cell
                    }
                    // Description lue par le lecteur d'écran : le jour et son motif.
                    val label = remember(date, kind) {
                        "$day : ${
                            when (kind) {
                                Attendance.Kind.DONE -> "séance faite"
                                Attendance.Kind.MISSED -> "séance ratée"
                                Attendance.Kind.REST -> "repos"
                                Attendance.Kind.EXTRA -> "activité en plus"
                                Attendance.Kind.UPCOMING -> "séance prévue"
                                Attendance.Kind.NO_DATA -> "non suivi (pas de programme ni de données)"
                                else -> "rien"
                            }
                        }"
                    }
                    Box(
                        cell.semantics { contentDescription = label },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$day",
                            style = TextStyle(
                                color = if (solid) O.onAccent(Color(0xFF0B0C11)) else O.text2,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = inter,
                            ),
                        )
                    }
                }
            }
        }
    }
}
