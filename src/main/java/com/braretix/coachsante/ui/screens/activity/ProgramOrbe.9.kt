package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramUse
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French month names, matching the French labels of these screens.
 */
private val shortDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

// Missed sessions of a routine, counted from the program start but looking back at least two weeks.
private fun missedSinceStart(history: List<Activity>, p: SportProgram, today: LocalDate, zone: ZoneId, r: Routine): LocalDate =
    MissedSessions.since(r, history, minOf(Programs.start(p) ?: today, today.minusDays(14)), zone)

/**
 * Null when no status period covers the given day.
 */
private fun statusKindOn(state: HealthState, d: LocalDate): StatusKind? =
    StatusTimeline.forDay(state.statusPeriods, d, state.clock)?.kind

@Composable private fun ProgramSummaryPlate(p: SportProgram, today: LocalDate, snap: ProgramSchedule.Snapshot, inForce: Boolean, total: Int?, week: Int?, routines: List<Routine>) {
                val neon = listOf(O.accent(0x33FF8A3D), Color.Transparent)
                OrbePlate(borders = neon, elevation = 8.dp) {
                    Text(ProgramSchedule.statusLabel(p, today, snap).uppercase(),
                        style = OType.micro.copy(color = if (inForce) O.normal else O.text2,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp))
                    Text(p.name, style = OType.section.copy(fontSize = 22.sp, lineHeight = 28.sp))
                    if (inForce)
                        Text(Programs.progressLabel(p, today),
                            style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold))
                    // The weeks bar needs both the week count and the current week, and only shows
                    // while the program is in force.
                    if (total != null && week != null && inForce) {
                        WeeksBar(week, total)
                    }
                    // A blank goal is treated the same as no goal.
                    p.goal?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = OType.small.copy(color = O.text))
                    }
                    // Missing start or end parts are dropped, but the duration part is always
                    // shown, with "sans durée fixée" when total is null.
                    Text(listOfNotNull(
                        Programs.start(p)?.let { "Début le ${shortDate.format(it)}" },
                        (p.endedOn?.takeIf { p.status == ProgramStatus.DONE }?.let {
                            // An unparseable endedOn falls back to Programs.end(p), the same as
                            // when the program is not DONE or endedOn is null.
                            runCatching { LocalDate.parse(it) }.getOrNull()
                        } ?: Programs.end(p))
                            ?.let { "fin le ${shortDate.format(it)}" },
                        total?.let { "$it semaines" } ?: "sans durée fixée").joinToString(" · "),
                        style = OType.caption.copy(color = O.text2))
                    // Falls back to a placeholder when the program's routines yield no sport.
                    Text(Programs.sportsOf(p, routines).joinToString(" · ")
                        .ifBlank { "Aucune séance pour l'instant" },
                        style = OType.caption.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold))
                }
}

@Composable private fun ProgramUseRow(use: ProgramUse?, inForce: Boolean, onUse: () -> Unit, onStop: () -> Unit) {
        // Without a current use, the button offers to start one, worded for a period when the
        // program is in force.
        if (use != null) {
            // Already chosen: say until when, and offer to stop.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A use with no end date reads "sans date de fin".
                Text(
                    "Choisi ${use.toDate()?.let { "jusqu'au ${shortDate.format(it)}" }
                        ?: "sans date de fin"} : seules ses séances sont prévues.",
                    style = OType.caption.copy(color = O.text2), modifier = Modifier.weight(1f))
                // The explanation takes weight 1f, so this link keeps its own width at the end of
                // the row.
                Text("Arrêter", modifier = Modifier.coachClickable(onClick = onStop).padding(8.dp),
                    style = OType.small.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold))
            }
        } else OrbeButton(if (inForce) "Utiliser ce programme sur une période" else "Utiliser ce programme",
            onClick = onUse, modifier = Modifier.fillMaxWidth(), icon = Lucide.play, height = 50.dp)
}
