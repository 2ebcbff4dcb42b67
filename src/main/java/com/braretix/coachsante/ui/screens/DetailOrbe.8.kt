package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.workoutIcon
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.Lucide

@Composable
private fun OrbeTimelineRows(d: DayMetrics?) {
    // Merge night + naps + workouts, ordered chronologically.
    data class Ev(
        val at: Long,
        val title: String,
        val meta: String,
        val sub: String,
        val icon: ImageVector,
        val tint: Color,
    )
    // Sorting is stable, so events with the same time stay in insertion order: night, then naps,
    // then workouts.
    val items = buildList {
        /**
         * The night is placed at its wake time, not its onset, even though its meta shows the
         * onset.
         */
        d?.sleep?.let { s ->
            add(Ev(s.wake, "Nuit", F.time(s.onset), "${F.time(s.onset)} → ${F.time(s.wake)} · ${F.hm(s.asleepMin)}", Lucide.moon, O.sleepSoft))
        }
        d?.naps?.forEach { n ->
            add(Ev(n.start, "Sieste", F.time(n.start), "${F.time(n.start)} → ${F.time(n.end)} · ${F.hm(n.minutes)}", Lucide.bed, O.sleepSoft))
        }
        d?.workouts?.forEach { w ->
            val meta = buildString {
                append(F.hm(w.minutes))
                // Calories and heart rate are left out when absent, so meta may be just the
                // duration.
                w.kcal?.let { append(" · ${F.n0(it)} kcal") }
                w.avgHr?.let { append(" · ${F.n0(it)} bpm") }
            }
            add(Ev(w.start, w.typeLabel, F.time(w.start), meta, workoutIcon(w.category, w.typeLabel), O.accent(0xFFFFB066)))
        }
    }.sortedBy { it.at }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null day gives no items and shows only this placeholder.
        if (items.isEmpty()) {
            EmptyPlate(Lucide.clock, "Aucun événement ce jour-là.")
        }
        items.forEach { e ->
            OrbeRow(title = e.title, icon = e.icon, tint = e.tint, meta = e.meta, sub = e.sub)
        }
    }
}
