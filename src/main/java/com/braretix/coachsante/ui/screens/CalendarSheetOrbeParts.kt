package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.ui.orbe.O
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

// Piece of the Orbe calendar sheet (CalendarSheetOrbe.kt) that stood nowhere in the tree.

/**
 * Variante Effort du calendrier : une grille de [weeks] semaines (lundi → dimanche) de cercles, un
 * par jour de [month]. Le cercle grandit et s'intensifie avec les minutes de séance du jour,
 * rapportées au jour le plus chargé du mois ; un jour sans séance ne montre que sa piste.
 */
@Composable
internal fun OrbeEffortCircleGrid(workouts: List<WorkoutSummary>, weeks: Int, month: YearMonth) {
    val minutes = remember(workouts, month) {
        val zone = ZoneId.systemDefault()
        workouts.groupBy { Instant.ofEpochMilli(it.start).atZone(zone).toLocalDate() }
            .filterKeys { YearMonth.from(it) == month }
            .mapValues { (_, list) -> list.sumOf { it.minutes } }
    }
    val max = (minutes.values.maxOrNull() ?: 0).coerceAtLeast(1)
    // Cases vides avant le 1er du mois (semaine commençant le lundi).
    val offset = month.atDay(1).dayOfWeek.value - 1
    val track = O.track
    val fill = O.effortSoft
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (w in 0 until weeks) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                for (i in 0..6) {
                    val n = w * 7 + i - offset + 1
                    Box(Modifier.weight(1f).height(28.dp), contentAlignment = Alignment.Center) {
                        if (n in 1..month.lengthOfMonth()) {
                            val m = minutes[month.atDay(n)] ?: 0
                            val f = m.toFloat() / max
                            Canvas(Modifier.size(22.dp)) {
                                val r = size.minDimension / 2f
                                drawCircle(track, r)
                                if (m > 0) drawCircle(fill.copy(alpha = 0.35f + 0.65f * f), r * (0.35f + 0.65f * f))
                            }
                        }
                    }
                }
            }
        }
    }
}
