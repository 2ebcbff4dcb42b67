package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Ink
import com.braretix.coachsante.ui.theme.Lucide
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlin.collections.getOrNull
import kotlin.text.substringAfter

/**
 * The order must stay Monday-first: each index feeds monday.plusDays, the 1-based routine day
 * numbers and the kinds list.
 */
private val dayNames = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")

@Composable
fun LazyItemScope.programDetailItem(
    inForce: Boolean,
    state: HealthState,
    mine: List<Routine>,
    history: List<WorkoutSummary>,
    skipped: Set<LocalDate>,
    today: LocalDate,
    snap: ProgramSchedule.Snapshot,
    status: (LocalDate) -> Attendance.Kind?,
    since: (Routine) -> LocalDate?,
    zone: ZoneId,
    onRoutine: (Routine) -> Unit,
) {
    // The week's attendance is computed only while the program is in force; otherwise no status
    // labels appear. updatedAt is a key because the lambdas read state.day(), which the other keys
    // would not invalidate.
    val week = if (!inForce) null else remember(mine, history, state.updatedAt, skipped, today, snap) {
        Attendance.week(today, mine, history, { state.day(it)?.workouts ?: emptyList() }, status, skipped, since, zone) { Attendance.hasData(state.day(it)) }
    }
    // This is the Monday of the Monday-first week that contains today, so a Sunday maps back six
    // days, not forward one.
    val monday = today.with(DayOfWeek.MONDAY)

    OrbePlate(padding = PaddingValues(6.dp, 6.dp), spacing = 0.dp) {
        dayNames.forEachIndexed { index, name ->
            val day = monday.plusDays(index.toLong())
            // Routine days are numbered from 1 (Monday)
            val dayRoutines = mine.filter { index + 1 in it.days }
            // This is null when the week was not computed or has no entry at this index, and then
            // no label is drawn.
            val kind = week?.kinds?.getOrNull(index)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Today is emphasised only while the program is in force.
                Text(
                    name,
                    modifier = Modifier
                        .width(84.dp)
                        .padding(top = 6.dp),
                    style = OType.small.copy(
                        color = if (day == today && inForce) O.text else O.text2,
                        fontWeight = if (day == today && inForce) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
                // This column takes the width left between the fixed 84dp day name and the
                // optional status label.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Repos shows only on days with no routine.
                    if (dayRoutines.isEmpty()) {
                        Text(
                            "Repos",
                            modifier = Modifier.padding(top = 6.dp),
                            style = OType.small.copy(color = O.text3),
                        )
                    }
                    dayRoutines.forEach { routine ->
                        val rSport = routineSportKey(routine)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Ink.field)
                                .coachClickable { onRoutine(routine) }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                sportKeyIcon(rSport),
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = sportKeyTint(rSport),
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    routine.name,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                                )
                                // substringAfter returns the whole line when " · " is absent, so
                                // the sport label would then be followed by the full routine line.
                                Text(
                                    "${Programs.sportLabel(routine)} · ${routineLine(routine).substringAfter(" · ")}",
                                    maxLines = 1,
                                    style = OType.micro.copy(color = O.text2),
                                )
                            }
                            Icon(
                                Lucide.chevronRight,
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = O.text3,
                            )
                        }
                    }
                }
                if (kind != null) {
                    val label = when (kind) {
                        Attendance.Kind.DONE -> "Faite"
                        Attendance.Kind.MISSED -> "Ratée"
                        Attendance.Kind.EXTRA -> "En plus"
                        // On future days an upcoming kind still draws a Text, just with an empty
                        // label.
                        Attendance.Kind.UPCOMING -> if (day == today) "Aujourd'hui" else ""
                        Attendance.Kind.NO_DATA -> "Non suivi"
                        else -> ""
                    }
                    Text(
                        label,
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                        style = OType.micro.copy(color = kindColor(kind).copy(alpha = 1f), fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}
