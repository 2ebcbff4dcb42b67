package com.braretix.coachsante.ui.screens.activity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import java.time.LocalDate
import java.time.ZoneId

private fun LazyListScope.programDetail(
    p: SportProgram,
    snap: ProgramSchedule.Snapshot,
    routines: List<Routine>,
    history: List<WorkoutSession>,
    state: HealthState,
    skipped: Set<String>,
    today: LocalDate,
    zone: ZoneId,
    showSource: Boolean,
    toggleSource: () -> Unit,
    onRoutine: (String) -> Unit,
    onAsk: (String) -> Unit,
    onUse: () -> Unit,
    onStop: () -> Unit,
) {
    val mine = Programs.routines(p, routines)
    val week = Programs.weekOf(p, today)
    // A null, zero or negative week count is treated as no known total.
    val total = p.weeks?.takeIf { it > 0 }
    val since = { r: Routine -> Programs.lastDone(p, r, history, today, zone) }
    // Days with no health data, or no status, show as UNKNOWN.
    val status = { d: LocalDate -> state.day(d)?.status ?: StatusKind.UNKNOWN }

    // In force needs both the ACTIVE status and the schedule snapshot; either alone is not enough.
    val inForce = p.status == ProgramStatus.ACTIVE && ProgramSchedule.inForce(p.id, today, snap)
    // Null unless today's scheduled use belongs to this program.
    val use = ProgramSchedule.useOn(today, snap)?.takeIf { it.programId == p.id }

    item(key = "hero-${p.id}") {
        LegendProgram(
            p, Programs.routines(p, routines).size, total, snap.switches.size, week, today, inForce,
            planned = ProgramSchedule.countRoutines(p, snap),
        )
    }

    item(key = "use-${p.id}") { ProgramUseCard(use, inForce, onUse, onStop) }

    item(key = "week-h") { OrbeSectionHeader("La semaine") }
    item(key = "week-${p.id}") {
        ProgramWeek(inForce, state, mine, history, skipped, today, snap, status, since, zone, onRoutine)
    }
    // Routines of the program that are not tied to a weekday
    val orphans = mine.filter { r -> r.days.isEmpty() }
    if (orphans.isNotEmpty()) {
        item(key = "loose-${p.id}") {
            Text(
                "Sans jour fixe : " + orphans.joinToString { it.name },
                style = OType.caption.copy(color = O.text2),
            )
        }
    }
    // A program with no routines gets a setup card to ask for sessions.
    if (mine.isEmpty()) item(key = "sessions-empty") { ProgramSetupCard(p) { onAsk(it) } }

    if (p.phases.isNotEmpty()) {
        item(key = "phases-h") { OrbeSectionHeader("Les phases") }
        item(key = "phases-${p.id}") { ProgramPhases(p, week, inForce) }
    }

    // No attendance section without a start date or while the start is still in the future.
    val start = Programs.start(p)?.takeIf { !it.isAfter(today) }
    if (start != null) {
        item(key = "att-h") { OrbeSectionHeader("L'assiduité") }
        item(key = "att-${p.id}") {
            // The end date is endedOn only for a DONE program whose date parses; otherwise, or on
            // a parse failure, it is today. minOf keeps it from passing today.
            val end = minOf(today, p.endedOn?.takeIf { p.status == ProgramStatus.DONE }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today)
            // state.updatedAt is the key for the health state, so the days are recomputed whenever
            // that state changes.
            val days = remember(mine, history, state.updatedAt, skipped, start, end) {
                Attendance.days(
                    start, end, today, mine, history,
                    { d -> state.day(d)?.workouts ?: emptyList() },
                    status, skipped, since, zone,
                ) { d -> Attendance.hasData(state.day(d)) }
            }
            // Past days count planned minus missed, floored at 0. Today counts only what was
            // logged, capped at planned, since the day is not over. Example: past day planned 2,
            // missed 1 gives 1; today count 3, planned 2 gives 2.
            val done = days.entries.sumOf { (d, a) -> if (d == today) minOf(a.count, a.planned) else (a.planned - a.missed).coerceAtLeast(0) }
            val missed = days.values.sumOf { it.missed }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ProgramStat("Faites", "$done", O.normal, Modifier.weight(1f))
                ProgramStat("Ratées", "$missed", if (missed > 0) O.alert else O.text3, Modifier.weight(1f))
                val planned = done + missed
                ProgramStat(
                    "Régularité", if (planned > 0) "${done * 100 / planned} %" else "—",
                    O.energy, Modifier.weight(1f),
                )
            }
        }
    }

    p.notes.takeIf { it.isNotBlank() }?.let { notes ->
        item(key = "notes-h") { OrbeSectionHeader("Les notes du plan") }
        item(key = "notes-${p.id}") {
            OrbePlate { Text(notes, style = OType.small.copy(color = O.text)) }
        }
    }
    p.source.takeIf { it.isNotBlank() }?.let { source ->
        item(key = "src-h") { OrbeSectionHeader("La source") }
        item(key = "src-${p.id}") {
            OrbePlate {
                TextButton(onClick = toggleSource, modifier = Modifier.fillMaxWidth()) {
                    Ovr(if (showSource) "Masquer la source" else "Voir la source", badge.copy(color = O.text2, letterSpacing = 1.sp))
                }
                AnimatedVisibility(
                    visible = showSource,
                    enter = expandVertically(tween(220)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(180)),
                ) {
                    Text(source, style = OType.small.copy(color = O.text2), modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp))
                }
            }
        }
    }
}

@Composable
private fun ProgramStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Num(value, OType.numeric(22).copy(color = color, letterSpacing = (-1).sp))
        Spacer(Modifier.height(2.dp))
        Ovr(label.uppercase(), OType.caption.copy(letterSpacing = OType.tracked))
    }
}
