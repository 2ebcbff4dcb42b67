/*
 * Renders a card showing per-set heart rate for strength sets, grouped by exercise.
 * SetHeartRate.byExercise supplies one header per exercise with its average and max peak. The flat
 * set list is then filtered back by exercise name to draw each set's start-to-peak reading, rise
 * and rest drop. A footnote explains the timing and grows when any set was estimated.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.strength.SetHeartRate
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate

/** Cœur par série : pic à l'effort, au-dessus de la reprise, et baisse de repos. */
@Composable
fun SetHrSection(sets: List<SetHeartRate.SetHr>, modifier: Modifier = Modifier) {
    // An empty list draws nothing at all, not even the plate or its title.
    if (sets.isEmpty()) return
    // If even one set is estimated, the extra sentence about estimated durations is added to the
    // shared footnote.
    val estimated = sets.any { it.estimated }
    OrbePlate(modifier, radius = 24.dp, padding = PaddingValues(14.dp), spacing = 8.dp) {
        Text("Cœur par série", style = OType.section)
        SetHeartRate.byExercise(sets).forEach { ex ->
            Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ex.exercise, modifier = Modifier.weight(1f), color = O.text, maxLines = 1, style = OType.bodyStrong)
                    // A missing average or max peak shows a dash instead of a number.
                    Text("pic ${ex.avgPeak ?: "—"} · max ${ex.maxPeak ?: "—"} bpm", color = O.text(Color(0xFFFF8080)), style = OType.small)
                }
                // Sets are matched to their header by exercise name and keep their input order.
                sets.filter { it.exercise == ex.exercise }.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("S${s.setIndex}", style = OType.small.copy(fontWeight = FontWeight.SemiBold), color = O.text3, modifier = Modifier.width(28.dp))
                        Text(s.label, modifier = Modifier.weight(1f), color = O.text2, maxLines = 1, style = OType.small)
                        // Example: atStart 95, peak 142, rise 47 shows "95 → 142 (+47)". A null
                        // reading shows "?", and a null rise drops the bracket.
                        Text("${s.atStart ?: "?"} → ${s.peak ?: "?"}${s.rise?.let { " (+$it)" } ?: ""}", style = OType.small.copy(fontWeight = FontWeight.SemiBold), color = O.text)
                        // The rest drop appears with a minus sign only when known; otherwise the
                        // row ends at the peak.
                        s.restDrop?.let { Text("  repos \u2212$it", color = O.normal, style = OType.small) }
                    }
                }
            }
        }
        val note = "FC de la montre pendant chaque série (+20 s de décalage du cœur) puis à la fin du repos." +
            if (estimated) " Séries validées sans chrono : durée estimée d'après les répétitions." else ""
        Text(note, style = OType.micro)
    }
}
