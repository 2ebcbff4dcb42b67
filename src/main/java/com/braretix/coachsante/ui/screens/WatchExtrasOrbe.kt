package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WatchAlerts
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Lignes « autres mesures » de la montre pour un jour : une ligne par mesure
 * présente (icône, libellé, valeur formatée, indication).
 */
fun watchExtraLines(d: DayMetrics?): List<WatchExtraLine> = buildList {
    // A null day yields an empty list, so the screen then depends only on alerts to decide whether
    // to show anything.
    d ?: return@buildList
    // Each measure is added only when its field is non-null, and the order of these blocks sets
    // the order of the rows on screen.
    d.breathingDisturbances?.let {
        add(WatchExtraLine(Lucide.Wind, "Troubles respiratoires", "${F.n1(it)} /h", "pendant ta nuit"))
    }
    d.hrvRmssd?.let {
        add(WatchExtraLine(Lucide.Activity, "VFC (RMSSD)", "${F.n0(it)} ms", "même calcul que les bagues et bracelets"))
    }
    // Minutes are rounded to a whole number, so 32.6 shows as "33 min".
    d.watchExerciseMin?.let {
        add(WatchExtraLine(Lucide.Flame, "Exercice", "${it.roundToInt()} min", "comptées par ta montre"))
    }
    // Standing time is rounded to whole minutes before F.hm formats it, so F.hm always receives an
    // Int.
    d.standMin?.let {
        add(WatchExtraLine(Lucide.PersonStanding, "Debout", F.hm(it.roundToInt()), "temps passé debout"))
    }
    d.walkingHr?.let {
        add(WatchExtraLine(Lucide.Footprints, "FC en marchant", "${F.n0(it)} bpm", "plus elle baisse, plus tu es en forme"))
    }
    d.walkingSpeedKmh?.let {
        add(WatchExtraLine(Lucide.Footprints, "Vitesse de marche", "${F.n1(it)} km/h", "à ton rythme habituel"))
    }
    d.walkingSteadinessPct?.let {
        add(WatchExtraLine(Lucide.Footprints, "Stabilité de la marche", "${F.n0(it)} %", "équilibre et sûreté du pas"))
    }
    d.walkingAsymmetryPct?.let {
        add(WatchExtraLine(Lucide.Footprints, "Asymétrie de la marche", "${F.n1(it)} %", "des pas"))
    }
    // A row appears only when the average level exists. The peak only changes the hint: with
    // noiseMaxDb it reads "pic à … dB", otherwise "en moyenne". A peak without an average adds no
    // row.
    d.noiseDb?.let { db ->
        val peak = d.noiseMaxDb?.let { "pic à ${F.n0(it)} dB" } ?: "en moyenne"
        add(WatchExtraLine(Lucide.Volume2, "Bruit ambiant", "${F.n0(db)} dB", peak))
    }
    // Both values must be present. Each is rounded on its own, so 121.6 and 79.4 give "122/79".
    if (d.bpSys != null && d.bpDia != null) {
        add(WatchExtraLine(Lucide.Gauge, "Tension", "${d.bpSys.roundToInt()}/${d.bpDia.roundToInt()}", "mmHg, mesurée"))
    }
    d.afibBurdenPct?.let {
        add(WatchExtraLine(Lucide.HeartPulse, "Historique de fibrillation", "${F.n0(it)} %", "du temps cette semaine"))
    }
    // Both true and false produce a row with different wording, and only null omits it.
    d.sleepApneaSign?.let {
        add(WatchExtraLine(Lucide.Moon, "Apnée du sommeil", if (it) "Signes relevés par ta montre" else "Pas de signe", "suivi de Samsung Health, pas un diagnostic"))
    }
    d.samsungEnergyScore?.let {
        add(WatchExtraLine(Lucide.Zap, "Score d'énergie Samsung", F.n0(it), "calculé par Samsung Health"))
    }
}

@Composable
fun WatchExtrasOrbe(state: HealthState, date: LocalDate) {
    // Each alert is a pair of the date it was raised and a key. The key is later passed to
    // WatchAlerts.label and WatchAlerts.advice.
    val alerts = WatchAlerts.recent(state.days, date)
    val lines = watchExtraLines(state.day(date))
    // With neither alerts nor measures the composable emits nothing, which avoids an empty section
    // title and plate.
    if (alerts.isEmpty() && lines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Each alert gets its own plate with a warning edge, and all of them come before the
        // measures list.
        alerts.forEach { (alertDate, key) ->
            OrbePlate(radius = 22.dp, padding = PaddingValues(14.dp), edgeColor = O.warn, spacing = 6.dp) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Lucide.TriangleAlert, null, tint = O.warn, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(8.dp))
                    // The weight makes the label take the remaining width, which pushes the date
                    // text to the row's end.
                    Text(WatchAlerts.label(key), style = OType.sectionSmall, modifier = Modifier.weight(1f))
                    // An alert dated on the viewed day shows "aujourd'hui". Otherwise the day
                    // number is followed by the French short month name.
                    Text(
                        if (alertDate == date) "aujourd'hui"
                        else alertDate.format(DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)),
                        style = OType.micro,
                    )
                }
                Text(WatchAlerts.advice(key), style = OType.caption)
                Text(
                    "Halyn ne pose pas de diagnostic : c'est ta montre qui a relevé ce signe.",
                    style = OType.micro,
                )
            }
        }
        if (lines.isNotEmpty()) {
            OrbeSectionTitle("Autres mesures de ta montre")
            // Spacing is zero because each row already carries 9.dp of vertical padding, which
            // sets the gap between rows.
            OrbePlate(radius = 22.dp, padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp), spacing = 0.dp) {
                lines.forEach { line ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description, because the label text next to it
                        // carries the meaning.
                        Icon(line.icon, null, tint = O.text2, modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(10.dp))
                        // This weighted column holds the label above the hint and fills the space
                        // between the icon and the value, so the value stays at the right edge.
                        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                            Text(line.label, style = OType.body)
                            Text(line.hint, style = OType.micro)
                        }
                        // The value uses the number style, made semi-bold through copy, so the
                        // figures stand out from the label.
                        Text(line.value, style = OType.number.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}
