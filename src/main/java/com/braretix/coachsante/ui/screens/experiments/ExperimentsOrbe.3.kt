package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGauge
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

/**
 * Card for the running experiment: a day gauge, an optional daily yes/no check, and the current
 * verdict. Both the gauge and the verdict plate call onOpen.
 */
@Composable
private fun ActiveExperimentOrbe(
    e: Experiment,
    r: ExperimentResult,
    today: LocalDate,
    onOpen: () -> Unit,
    onDone: (Boolean?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("EN COURS", style = OType.kicker)
        Text(
            e.title,
            style = OType.display.copy(fontSize = 24.sp, textAlign = TextAlign.Center, lineHeight = 30.sp),
        )

        // Jauge circulaire : avancement dans l'expérience
        val day = e.dayIndex(today)
        // Float division, so the gauge fills gradually; for example, day 3 of 14 gives about 0.21.
        val progress = day.toFloat() / e.days
        OrbeGauge(
            progress = progress,
            color = O.recovery,
            size = 200.dp,
            stroke = 14.dp,
            modifier = Modifier
                .coachClickable(onClick = onOpen)
                .semantics {
                    // Screen readers get the day count as text, because the gauge itself is only
                    // drawn.
                    contentDescription = "Jour $day sur ${e.days}"
                },
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("JOUR", style = OType.tileLabel)
                Text("$day", style = OType.hero.copy(fontSize = 52.sp))
                Text("sur ${e.days}", style = OType.caption)
            }
        }

        // Suivi d'observance du jour : fait / pas fait
        if (e.trackAdherence) {
            OrbePlate(padding = 12.dp) {
                Text("L'as-tu fait aujourd'hui ?", style = OType.section)
                // A blank description falls back to the title.
                Text(e.description.ifBlank { e.title }, style = OType.caption)
                // done is true, false, or null when today has no answer yet.
                val done = e.doneOn(today)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OrbeChip(
                        label = "Oui, c'est fait",
                        selected = done == true,
                        onClick = { onDone(if (done == true) null else true) },
                        icon = Lucide.check,
                        color = O.normal,
                    )
                    OrbeChip(
                        label = "Pas aujourd'hui",
                        selected = done == false,
                        onClick = { onDone(if (done == false) null else false) },
                        icon = Lucide.x,
                        color = O.stress,
                    )
                }
                AdherenceStrip(e, today)
            }
        }

        OrbePlate(onClick = onOpen, padding = 6.dp) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                Column(Modifier.weight(1f)) {
                    Text("Pour l'instant", style = OType.tileLabel.copy(color = O.text3))
                    val line = verdictLine(r)
                    // A muted text3 verdict colour is replaced by the primary text colour, so the
                    // verdict line never looks greyed out.
                    Text(line, style = OType.bodyStrong.copy(color = (verdictColor(r)).let { c ->
                        if (c == O.text3) O.text else c
                    }))
                    Text("${r.daysDuring} nuits mesurées · ${r.daysBefore} avant",
                        style = OType.small)
                }
                // The chevron has no description, since the whole plate is already clickable.
                Icon(Lucide.chevronRight, null, Modifier.size(18.dp), tint = O.text3)
            }
        }
    }
}
